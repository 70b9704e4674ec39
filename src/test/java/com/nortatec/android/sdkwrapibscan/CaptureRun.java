package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Starts the capture activity as a calling app does and runs the main looper, as in the notes. */
class CaptureRun {
    static final String FINGER = "stubs/finger.png";
    static final File OUTPUT = new File("target/captures");

    /** The Intent of a calling app that wants finger 2 saved as name.png and name.wsq. */
    static Intent intent(String name) {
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
        file.delete();
        return file;
    }

    /** Grants the runtime permissions as a user would, then creates, starts and resumes the activity. */
    static IBScanCaptureActivity start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        return Robolectric.buildActivity(IBScanCaptureActivity.class, intent).setup().get();
    }

    static void runUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached within " + seconds + " s");
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
