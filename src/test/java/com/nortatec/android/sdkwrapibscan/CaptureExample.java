package com.nortatec.android.sdkwrapibscan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the capture screen as a calling app does and prints what it returns. Surefire runs it only
 * when it is named: mvn -q test -Dtest=CaptureExample -Dibscan.finger=stubs/finger.png
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {
    @Test
    public void capture() {
        Intent intent = CaptureRun.intent("example");
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        try {
            CaptureRun.runUntil(activity::isFinishing, 60);
        } finally {
            System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txtInstructions)).getText());
        }
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("Result code: " + shadowOf(activity).getResultCode());
        for (String key : result.getExtras().keySet()) {
            System.out.println("  " + key + " = " + result.getExtras().get(key));
        }
        for (String key : new String[]{"FPFileNameBMP", "FPFileNameWSQ"}) {
            java.io.File file = new java.io.File(intent.getStringExtra(key));
            System.out.println("Wrote " + file + ": " + file.length() + " bytes");
        }
    }
}
