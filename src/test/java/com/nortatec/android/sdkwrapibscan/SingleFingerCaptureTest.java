package com.nortatec.android.sdkwrapibscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SingleFingerCaptureTest {
    @After
    public void reset() {
        // JUnit runs an @After method after every test, whether the test passed or failed.
        CaptureRun.reset();
    }

    @Test
    public void fingerOnThePlatenIsCapturedAndSaved() throws Exception {
        System.setProperty("ibscan.finger", CaptureRun.FINGER);
        Intent intent = CaptureRun.intent("single");
        IBScanCaptureActivity activity = CaptureRun.start(intent);
        CaptureRun.runUntil(activity::isFinishing, 30);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("true", result.getStringExtra("Captured"));
        assertEquals("2", result.getStringExtra("Finger"));
        assertEquals("false", result.getStringExtra("CaptureOverride"));
        assertEquals("STANDIN0001", result.getStringExtra("DeviceId"));
        BufferedImage platen = ImageIO.read(new File(CaptureRun.FINGER));
        BufferedImage png = ImageIO.read(new File(intent.getStringExtra("FPFileNameBMP")));
        // The test compares only width and height, not pixels, so a change of grey conversion or
        // file format in the saved image still passes.
        assertEquals(platen.getWidth(), png.getWidth());
        assertEquals(platen.getHeight(), png.getHeight());
        // The WSQ output is checked only for being non-empty. It is not decoded.
        assertTrue(new File(intent.getStringExtra("FPFileNameWSQ")).length() > 0);
    }
}
