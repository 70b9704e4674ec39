/*
 * Robolectric tests that call the activity's scanner listener methods the way the scanner does and
 * check how the screen responds. They cover broken communication, warning and error results, a
 * finger left on the platen and the finger quality colours. They also cover a change in device
 * count and a scanner that fails to open or is absent. Most calls go through
 * CaptureRun.fromScanner so they come from another thread, then idle lets the posted UI updates
 * run. The ibscan.devices property sets how many scanners are reported.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvonix.ibscanultimate.IBScanDevice;
import com.jalvonix.ibscanultimate.IBScanDevice.FingerQualityState;
import com.jalvonix.ibscanultimate.IBScanException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerEventsTest {
    @After
    public void reset() {
        CaptureRun.reset();
    }

    /** Ends the scanner's own capture, as at the end of an acquisition, and delivers a result with the status. */
    private static void deliverResult(IBScanCaptureActivity activity, IBScanException.Type status) throws Exception {
        IBScanDevice device = activity.getIBScanDevice();
        device.cancelCaptureImage();
        Object[] platen = device.captureImageExtended();
        CaptureRun.fromScanner(() -> activity.deviceAcquisitionCompleted(device, IBScanDevice.ImageType.FLAT_SINGLE_FINGER));
        CaptureRun.fromScanner(() -> activity.deviceImageResultExtendedAvailable(device, new IBScanException(status),
                (IBScanDevice.ImageData) platen[1], IBScanDevice.ImageType.FLAT_SINGLE_FINGER, 0, null, null));
        CaptureRun.idle();
    }

    private static int background(IBScanCaptureActivity activity, int id) {
        // Relies on each checked view having a ColorDrawable background.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void brokenCommunicationFinishesWithAnIoError() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("broken"));
        CaptureRun.fromScanner(() -> activity.deviceCommunicationBroken(activity.getIBScanDevice()));
        CaptureRun.runUntil(activity::isFinishing, 10);
        // A broken link must end the activity with IOErrorHappened set to true.
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("IOErrorHappened"));
    }

    @Test
    public void warningAsksForRecaptureAndYesCapturesAgain() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("warning"));
        deliverResult(activity, IBScanException.Type.WARNING_IMAGE_QUALITY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Yes starts a new capture; the finger is put on the platen only after that capture is
        // active, so it ends with Captured true.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Do you want a recapture?"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CaptureRun.runUntil(() -> CaptureRun.capturing(activity), 10);
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        CaptureRun.runUntil(activity::isFinishing, 20);
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("Captured"));
    }

    @Test
    public void errorStatusFailsTheAcquisitionAndCaptureStartsAgain() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("error"));
        deliverResult(activity, IBScanException.Type.INVALID_PARAM_VALUE);
        // The status names the error type that came with the result.
        assertEquals("Acquisition failed (Error code = INVALID_PARAM_VALUE)", CaptureRun.status(activity));
        // Called on the test thread: after the platen is cleared, the Capture button must be
        // enabled so the user can start again.
        activity.devicePlatenStateChanged(activity.getIBScanDevice(), IBScanDevice.PlatenState.CLEARED);
        assertTrue(activity.findViewById(R.id.btnCapture).isEnabled());
        activity.findViewById(R.id.btnCapture).performClick();
        CaptureRun.runUntil(() -> CaptureRun.capturing(activity), 10);
    }

    @Test
    public void fingerLeftOnThePlatenAsksToRemoveItWithABlinkingRedBorder() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("platen"));
        CaptureRun.fromScanner(() -> activity.devicePlatenStateChanged(activity.getIBScanDevice(), IBScanDevice.PlatenState.HAS_FINGERS));
        CaptureRun.idle();
        assertEquals("Please remove your fingers on the platen first!", CaptureRun.status(activity));
        // The red border blinks, so the corner pixel at (2, 2) is polled until it is red on some
        // pass.
        CaptureRun.runUntil(() -> {
            Bitmap preview = CaptureRun.preview(activity);
            return preview != null && preview.getPixel(2, 2) == Color.RED;
        }, 10);
    }

    @Test
    public void fingerQualityColoursTheFourBoxes() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("quality"));
        activity.getIBScanDevice().cancelCaptureImage();
        // The four states fill the four boxes in order: GOOD green (0, 128, 0), FAIR orange (255,
        // 128, 0), INVALID_AREA_TOP red, and FINGER_NOT_PRESENT light grey.
        CaptureRun.fromScanner(() -> activity.deviceFingerQualityChanged(activity.getIBScanDevice(), new FingerQualityState[]{
                FingerQualityState.GOOD, FingerQualityState.FAIR, FingerQualityState.INVALID_AREA_TOP, FingerQualityState.FINGER_NOT_PRESENT}));
        CaptureRun.idle();
        assertEquals(Color.rgb(0, 128, 0), background(activity, R.id.scan_states_color1));
        assertEquals(Color.rgb(0xFF, 0x80, 0x00), background(activity, R.id.scan_states_color2));
        assertEquals(Color.RED, background(activity, R.id.scan_states_color3));
        assertEquals(Color.LTGRAY, background(activity, R.id.scan_states_color4));
    }

    @Test
    public void deviceCountChangeRebuildsTheScannerList() throws Exception {
        IBScanCaptureActivity activity = CaptureRun.startLive(CaptureRun.intent("count"));
        // Set before the event, so the rebuilt list sees two devices; the spinner then holds three
        // entries, one more than the count.
        System.setProperty("ibscan.devices", "2");
        CaptureRun.fromScanner(() -> activity.scanDeviceCountChanged(2));
        CaptureRun.idle();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinUsbDevices)).getCount());
        assertEquals("2", ((TextView) activity.findViewById(R.id.device_count)).getText().toString());
    }

    @Test
    public void failureToOpenTheScannerFinishesWithAnInitError() {
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("unplugged"));
        // Set right after start, while the scanner is still opening, so opening fails and the
        // activity finishes with InitErrorHappened.
        System.setProperty("ibscan.devices", "0");
        CaptureRun.runUntil(activity::isFinishing, 20);
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("InitErrorHappened"));
    }

    @Test
    public void noScannerAttachedSaysScannerNotPresent() {
        // Set before start, so the activity finds no scanner at all and shows that in its status.
        System.setProperty("ibscan.devices", "0");
        IBScanCaptureActivity activity = CaptureRun.start(CaptureRun.intent("absent"));
        CaptureRun.runUntil(() -> CaptureRun.status(activity).equals("Scanner not present"), 10);
    }
}
