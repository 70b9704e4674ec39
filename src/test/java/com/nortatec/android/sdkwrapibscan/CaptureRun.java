/*
 * Test helper that launches IBScanCaptureActivity with the Intent a calling app would send, and
 * drives it under Robolectric. Each launch is recorded so that reset can pause, stop and destroy
 * it after a test, and reset also clears the ibscan system properties the tests use to control the
 * scanner. Tests wait by polling: runUntil repeats idle, which drains the main looper and sleeps
 * 50 ms, until a condition holds or a deadline passes. fromScanner runs a listener call on its own
 * thread to mimic the scanner's callbacks.
 */
package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonix.ibscanultimate.IBScanException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the capture activity as a calling app does and runs the main looper, as in the notes. */
class CaptureRun {
    static final String FINGER = "stubs/finger.png";
    static final File OUTPUT = new File("target/captures");
    private static final List<ActivityController<IBScanCaptureActivity>> s_started = new ArrayList<>();

    /** The Intent of a calling app that wants finger 2 saved as name.png and name.wsq. */
    static Intent intent(String name) {
        // Creates target/captures on demand; file() deletes any old output, so existence checks
        // see only what this run wrote.
        OUTPUT.mkdirs();
        return new Intent(RuntimeEnvironment.getApplication(), IBScanCaptureActivity.class)
                .putExtra("AppName", "CaptureRun")
                .putExtra("AllowedFingers", "RT,RI,RM,LT,LI,LM")
                .putExtra("Finger", "2")
                .putExtra("FPFileNameBMP", file(name + ".png").getPath())
                .putExtra("FPFileNameWSQ", file(name + ".wsq").getPath())
                .putExtra("PreviousDeviceId", "");
    }

    static File file(String name) {
        File file = new File(OUTPUT, name);
        // Deleting here means the path starts out absent, so tests can assert whether the activity
        // wrote the file.
        file.delete();
        return file;
    }

    /** Grants the runtime permissions as a user would, then creates, starts and resumes the activity. */
    static IBScanCaptureActivity start(Intent intent) {
        // Granting before launch means the activity has no permissions to ask for;
        // OrientationAndPermissionsTest calls launch directly to see that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        return launch(intent);
    }

    static IBScanCaptureActivity launch(Intent intent) {
        ActivityController<IBScanCaptureActivity> controller = Robolectric.buildActivity(IBScanCaptureActivity.class, intent);
        s_started.add(controller);
        // setup creates, starts, resumes and shows the activity in one call.
        return controller.setup().get();
    }

    /** Starts the activity and waits until its capture is live, with nothing on the platen. */
    static IBScanCaptureActivity startLive(Intent intent) {
        IBScanCaptureActivity activity = start(intent);
        // The scanner gets 20 s to open and make its capture active.
        runUntil(() -> capturing(activity), 20);
        return activity;
    }

    static boolean capturing(IBScanCaptureActivity activity) {
        try {
            // getIBScanDevice is null until a scanner is open, and an IBScanException from
            // isCaptureActive counts as not capturing.
            return activity.getIBScanDevice() != null && activity.getIBScanDevice().isCaptureActive();
        } catch (IBScanException ex) {
            return false;
        }
    }

    /** Destroys the activities that a test started, which closes their scanners, and empties the platen. */
    static void reset() {
        for (ActivityController<IBScanCaptureActivity> controller : s_started) {
            controller.pause().stop().destroy();
        }
        s_started.clear();
        System.clearProperty("ibscan.finger");
        System.clearProperty("ibscan.devices");
        System.clearProperty("ibscan.locked");
    }

    /** Calls the activity's listener from another thread, as the scanner does. */
    static void fromScanner(Runnable event) throws InterruptedException {
        // join waits for the event to finish, but the UI updates it posts still need idle to run
        // on the main looper.
        Thread thread = new Thread(event);
        thread.start();
        thread.join();
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtInstructions)).getText().toString();
    }

    static Bitmap preview(Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPreview)).getDrawable();
        // Returns null while the preview has no drawable.
        return (drawable == null) ? null : drawable.getBitmap();
    }

    /** A second finger: finger.png upside down. */
    static String otherFinger() throws Exception {
        BufferedImage finger = ImageIO.read(new File(FINGER));
        BufferedImage other = new BufferedImage(finger.getWidth(), finger.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < finger.getHeight(); y++) {
            for (int x = 0; x < finger.getWidth(); x++) {
                // Row y is written to row height - 1 - y, a vertical flip; with a height of 100,
                // row 0 goes to row 99.
                other.setRGB(x, finger.getHeight() - 1 - y, finger.getRGB(x, y));
            }
        }
        File file = file("other-finger.png");
        ImageIO.write(other, "png", file);
        return file.getPath();
    }

    static void runUntil(BooleanSupplier condition, int seconds) {
        // seconds * 1000L is computed as a long, so the multiplication cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline on each pass, so a condition met on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + seconds + " s");
            }
            idle();
        }
    }

    static void idle() {
        // Runs every task queued on the main looper, where runOnUiThread posts from other threads
        // arrive, then sleeps so the scanner's threads can make progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
