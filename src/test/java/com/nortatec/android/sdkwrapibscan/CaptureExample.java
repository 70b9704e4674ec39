/*
 * Example run of the capture screen as a calling app sees it. It prints the status text, the
 * result code, every result extra and the sizes of the two files written. It then uses the files
 * as a host app would. It reads the WSQ for its properties and expands it, then decodes the PNG,
 * scores it with NFIQ and recompresses it to WSQ at 0.75.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.jalvonix.NbisUtilities.NfiqUtilities;
import com.jalvonix.NbisUtilities.WsqUtilities;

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
    public void capture() throws Exception {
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
        // Both paths come from the request Intent, because the activity writes to the file names
        // the caller gives.
        for (String key : new String[]{"FPFileNameBMP", "FPFileNameWSQ"}) {
            java.io.File file = new java.io.File(intent.getStringExtra(key));
            System.out.println("Wrote " + file + ": " + file.length() + " bytes");
        }

        // What the host app does with the files.
        byte[] wsq = java.nio.file.Files.readAllBytes(new java.io.File(intent.getStringExtra("FPFileNameWSQ")).toPath());
        System.out.println("WsqUtilities.getProperties: " + WsqUtilities.getProperties(wsq));
        // expand and BitmapFactory.decodeByteArray can give null for unreadable data, so these
        // prints assume the capture succeeded.
        Bitmap expanded = WsqUtilities.expand(wsq);
        System.out.println("WsqUtilities.expand: " + expanded.getWidth() + "x" + expanded.getHeight());
        byte[] pngBytes = java.nio.file.Files.readAllBytes(new java.io.File(intent.getStringExtra("FPFileNameBMP")).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        System.out.println("NfiqUtilities.calculateNfiq: " + NfiqUtilities.calculateNfiq(png));
        System.out.println("WsqUtilities.compress(bitmap, 0.75f): " + WsqUtilities.compress(png, 0.75f).length + " bytes");
    }
}
