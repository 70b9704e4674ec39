package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TwoFingerCaptureTest {
    @After
    public void reset() {
        CaptureRun.reset();
    }

    /**
     * Adds the second finger "3" and its own output paths. These are derived from the name, so
     * "two" gives two2.png and two2.wsq, and each test writes to files of its own.
     */
    private static Intent twoFingers(String name) {
        return CaptureRun.intent(name)
                .putExtra("CaptureTwoSingleFingers", true)
                .putExtra("Finger2", "3")
                .putExtra("FPFileNameBMP2", CaptureRun.file(name + "2.png").getPath())
                .putExtra("FPFileNameWSQ2", CaptureRun.file(name + "2.wsq").getPath());
    }

    private static void assertFilesWritten(Intent intent, boolean written) {
        for (String key : new String[]{"FPFileNameBMP", "FPFileNameWSQ", "FPFileNameBMP2", "FPFileNameWSQ2"}) {
            // The extra's key is the assertion message, so a failure names the file that is
            // missing or present against expectation.
            assertEquals(key, written, new File(intent.getStringExtra(key)).exists());
        }
    }

    @Test
    public void capturesTwoFingersIntoFourFiles() {
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        Intent intent = twoFingers("two");
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        Spinner fingers = activity.findViewById(R.id.spinFinger);
        // The spinner has 6 entries before the capture and 5 after it. The test expects one entry
        // to be dropped during the two-finger run.
        assertEquals(6, fingers.getCount());
        CaptureRun.runUntil(activity::isFinishing, 30);

        assertEquals(5, fingers.getCount());
        // Finger2 is "3", and the test expects the spinner to end on Right Middle for the second
        // capture.
        assertEquals("Right Middle", fingers.getSelectedItem());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("true", result.getStringExtra("Captured"));
        assertEquals("2", result.getStringExtra("Finger"));
        assertEquals("3", result.getStringExtra("Finger2"));
        // The timestamps depend on the clock, so only their presence is checked.
        assertNotNull(result.getStringExtra("CaptureDT"));
        assertNotNull(result.getStringExtra("Capture2DT"));
        assertEquals("false", result.getStringExtra("CaptureOverride"));
        assertEquals("false", result.getStringExtra("Capture2Override"));
        assertFilesWritten(intent, true);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Robolectric's shadow vibrator records the duration of the last vibrate call.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void sameFingerTwiceIsRefusedAndAnotherGoesThrough() throws Exception {
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        Intent intent = twoFingers("duplicate").putExtra("PreventDuplicates", true);
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        // The activity stays open after a duplicate, so the test waits on the status text rather
        // than on finishing.
        CaptureRun.runUntil(() -> CaptureRun.status(activity).startsWith("Duplicate"), 30);

        assertEquals("Duplicate print.  Recapture.", CaptureRun.status(activity));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txtInstructions)).getCurrentTextColor());
        Button capture = activity.findViewById(R.id.btnCapture);
        CaptureRun.idle();
        assertEquals("Recapture", capture.getText().toString());
        assertEquals(View.VISIBLE, capture.getVisibility());
        assertFalse(activity.isFinishing());
        // Neither finger's files exist while the duplicate is unresolved. The test expects all
        // four files to be written only once both captures succeed.
        assertFilesWritten(intent, false);

        // A different image gives different pixels, so the duplicate check finds no match and the
        // recapture goes through.
        System.setProperty("ibscan.finger", CaptureRun.otherFinger());
        capture.performClick();
        CaptureRun.runUntil(activity::isFinishing, 30);
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
        assertFilesWritten(intent, true);
    }
}
