/*
 * Robolectric tests of how the capture screen ends without a print: the Cancel button, Back
 * pressed while the scanner is still opening, and the auto-logoff timeout. Each test reads the
 * result Intent through the activity's shadow. reset destroys the started activities after each
 * test, so no scanner stays open into the next test.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CancelTest {
    @After
    public void reset() {
        CaptureRun.reset();
    }

    @Test
    public void cancelReturnsNotCapturedAndWritesNoFile() {
        Intent intent = CaptureRun.intent("cancel");
        IBScanCaptureActivity activity = CaptureRun.startLive(intent);
        // No finger image property is set, so the capture is live with an empty platen when Cancel
        // is clicked.
        activity.findViewById(R.id.btnCancel).performClick();

        assertEquals(true, activity.isFinishing());
        assertEquals("false", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
        assertFalse(new File(intent.getStringExtra("FPFileNameBMP")).exists());
        assertFalse(new File(intent.getStringExtra("FPFileNameWSQ")).exists());
    }

    @Test
    public void backWhileInitializingWaitsForTheScannerThenFinishes() {
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("back"));
        activity.onBackPressed();
        // After one idle pass the screen shows Returning... but has not finished; it finishes only
        // once the scanner's start has completed, which InitHappened confirms below.
        CaptureRun.idle();
        assertEquals("Returning...", CaptureRun.status(activity));
        assertFalse(activity.isFinishing());

        CaptureRun.runUntil(activity::isFinishing, 20);
        assertEquals("false", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("InitHappened"));
    }

    @Test
    public void captureLeftAloneTimesOutAfterAMinute() {
        Intent intent = CaptureRun.intent("timeout").putExtra("TestMode", true).putExtra("AutoLogoffMinutes", 1);
        IBScanCaptureActivity activity = CaptureRun.startLive(intent);
        long started = System.currentTimeMillis();
        // This test takes real time: runUntil sleeps 50 ms on each pass, and the check below
        // expects at least 55 s for a one-minute logoff.
        CaptureRun.runUntil(activity::isFinishing, 90);

        assertEquals("Timeout", CaptureRun.status(activity));
        assertEquals(true, System.currentTimeMillis() - started >= 55_000);
        assertEquals("false", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
    }
}
