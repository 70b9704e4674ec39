/*
 * Robolectric tests of the capture options a calling app sets in the Intent. They cover
 * serial-number-only runs, the NFIQ threshold and its override, and manual capture. They also
 * cover the allowed-finger list, a missing finger list, a locked scanner and the instruction
 * dialog. Most tests set the ibscan.finger system property to CaptureRun.FINGER to put a finger
 * image on the platen. reset clears it, with the other ibscan properties, after each test.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CaptureOptionsTest {
    @After
    public void reset() {
        CaptureRun.reset();
    }

    /**
     * Looks for any clearly green pixel, with green above 96 and red and blue below 48, which is
     * how the finger outline shows on the preview.
     */
    private static boolean hasOutlineGreen(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.green(pixel) > 96 && Color.red(pixel) < 48 && Color.blue(pixel) < 48) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void serialNumberRunFinishesByItselfWithoutFiles() {
        // The finger is on the platen before start, yet a GetSerialNumber run must finish by
        // itself and write neither file.
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        Intent intent = CaptureRun.intent("serial").putExtra("GetSerialNumber", true);
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        CaptureRun.runUntil(activity::isFinishing, 20);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("STANDIN0001", result.getStringExtra("DeviceId"));
        assertTrue(result.getStringExtra("ScannerSDK").contains("stand-in"));
        assertFalse(new File(intent.getStringExtra("FPFileNameBMP")).exists());
        assertFalse(new File(intent.getStringExtra("FPFileNameWSQ")).exists());
    }

    @Test
    public void scoreAtTheThresholdAsksForOverrideAndOkSaves() {
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        // With a threshold of 1 the finger's score of 1 is at the threshold, and the screen asks
        // the user to override.
        Intent intent = CaptureRun.intent("nfiq").putExtra("FPCaptureNFIQThreshold", 1);
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        CaptureRun.runUntil(() -> CaptureRun.status(activity).startsWith("Check print quality"), 20);
        // One more idle pass lets the UI updates posted after the status change run before the
        // views are checked.
        CaptureRun.idle();

        assertEquals("Check print quality (NFIQ: 1).  Click OK to override", CaptureRun.status(activity));
        // Four NFIQ slots are shown, and only the first holds a score.
        assertEquals("1-0-0-0", ((TextView) activity.findViewById(R.id.txtNFIQ)).getText().toString());
        Button capture = activity.findViewById(R.id.btnCapture);
        Button ok = activity.findViewById(R.id.btnOK);
        assertEquals("Recapture", capture.getText().toString());
        assertEquals(View.VISIBLE, capture.getVisibility());
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertTrue("finger outline on the preview", hasOutlineGreen(CaptureRun.preview(activity)));

        // OK accepts the print despite its score, so both files are written and Captured is true.
        ok.performClick();
        CaptureRun.runUntil(activity::isFinishing, 10);
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
        assertTrue(new File(intent.getStringExtra("FPFileNameBMP")).exists());
        assertTrue(new File(intent.getStringExtra("FPFileNameWSQ")).exists());
    }

    @Test
    public void manualCaptureTakesTheLiveImageAsOverride() {
        // No finger is on the platen, so only a click on Manual Capture can end this capture.
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("manual").putExtra("FPAllowManualCapture", true));
        Button capture = activity.findViewById(R.id.btnCapture);
        CaptureRun.runUntil(() -> capture.getText().toString().equals("Manual Capture"), 10);
        assertEquals(View.VISIBLE, capture.getVisibility());

        capture.performClick();
        CaptureRun.runUntil(activity::isFinishing, 10);
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("CaptureOverride"));
    }

    @Test
    public void fingerListShowsTheAllowedFingersAndTheChoiceIsReturned() {
        // Finger 6 is Left Thumb, the third allowed finger, so the spinner starts at position 2;
        // selecting position 0, Right Thumb, must return Finger 1.
        Intent intent = CaptureRun.intent("choice").putExtra("AllowedFingers", "RT,RI,LT").putExtra("Finger", "6");
        IBScanCaptureActivity activity = CaptureRun.startLive(intent);
        Spinner fingers = activity.findViewById(R.id.spinFinger);
        assertEquals(3, fingers.getCount());
        assertEquals("Right Index", fingers.getItemAtPosition(1));
        assertEquals("Left Thumb", fingers.getSelectedItem());

        fingers.setSelection(0);
        CaptureRun.idle();
        // The finger goes on the platen only after the new selection has been handled, so the
        // capture is taken for that finger.
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        CaptureRun.runUntil(activity::isFinishing, 20);
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("Finger"));
    }

    @Test
    public void missingAllowedFingersShowsAnErrorAndStartsNoCapture() throws Exception {
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        Intent intent = CaptureRun.intent("nofingers");
        intent.removeExtra("AllowedFingers");
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        // runUntil is not used because nothing ends this run; the loop idles for two seconds so
        // that any capture that would start has time to do so.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            CaptureRun.idle();
        }
        assertTrue(CaptureRun.status(activity).startsWith("Error - "));
        assertFalse(activity.isFinishing());
        assertEquals(null, activity.getIBScanDevice());
    }

    @Test
    public void lockedScannerShowsTheLockAndDoesNotCapture() {
        // Set before start, so the activity finds the scanner locked while it starts.
        System.setProperty("ibscan.locked", "true");
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("locked"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locked).getVisibility());
        CaptureRun.runUntil(() -> CaptureRun.status(activity).equals("Scanner is locked"), 10);
        assertEquals(null, activity.getIBScanDevice());
    }

    @Test
    public void clickingTheInstructionsShowsTheWholeText() {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("instructions"));
        // Clicking the status text opens a dialog with the whole instruction.
        activity.findViewById(R.id.txtInstructions).performClick();
        CaptureRun.idle();
        assertEquals("Place finger on scanner.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
