/*
 * Robolectric tests of the WSQ and NFIQ helpers, with every input built in memory. greyWsq encodes
 * a uniform grey image through PlainWsq, and stripes draws vertical black and white bands three
 * pixels wide. The tests check that properties and expansion report what was encoded and that
 * compression keeps the bitmap's size. They also check that stripes get a lower NFIQ number than a
 * blank image, and that null, non-WSQ bytes and bitrates of 0 or 8.5 are refused.
 */
package com.jalvonix.NbisUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Properties;

import nbis.PlainWsq;

@RunWith(RobolectricTestRunner.class)
public class NbisUtilitiesTest {
    private static byte[] greyWsq(int grey, int width, int height, int ppi) {
        byte[] pixels = new byte[width * height];
        Arrays.fill(pixels, (byte) grey);
        return PlainWsq.encode(pixels, width, height, ppi);
    }

    private static Bitmap stripes(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // (x / 3) % 2 alternates every three columns: columns 0 to 2 are black, 3 to 5
                // white, 6 to 8 black again.
                bitmap.setPixel(x, y, (x / 3) % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void getPropertiesReadsTheStream() {
        Properties properties = WsqUtilities.getProperties(greyWsq(90, 64, 48, 500));
        assertEquals("64", properties.getProperty("width"));
        assertEquals("48", properties.getProperty("height"));
        assertEquals("8", properties.getProperty("bpp"));
        assertEquals("500", properties.getProperty("resolution"));
        // The stream from PlainWsq.encode is expected to report itself as lossy.
        assertEquals("true", properties.getProperty("isLossy"));
    }

    @Test
    public void expandGivesTheDecodedGreyInEachPixel() {
        Bitmap bitmap = WsqUtilities.expand(greyWsq(90, 64, 48, 500));
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        // A uniform grey of 90 must come back as 90 in red, green and blue, so the first and the
        // last pixel are both checked.
        assertEquals(Color.rgb(90, 90, 90), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(90, 90, 90), bitmap.getPixel(63, 47));
    }

    @Test
    public void compressGivesWsqOfTheBitmapsSize() {
        Properties properties = WsqUtilities.getProperties(WsqUtilities.compress(stripes(48, 36), 0.75f));
        assertEquals("48", properties.getProperty("width"));
        assertEquals("36", properties.getProperty("height"));
    }

    @Test
    public void nfiqScoresRidgesBetterThanABlankImage() {
        Bitmap blank = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // The striped image must get a smaller NFIQ number than the all-white one.
        assertTrue(NfiqUtilities.calculateNfiq(stripes(48, 36)) < NfiqUtilities.calculateNfiq(blank));
    }

    @Test
    public void bytesThatAreNotWsqGiveNull() {
        byte[] text = "not a WSQ stream".getBytes();
        // Non-WSQ bytes give null rather than an exception, unlike the null inputs in the next
        // test.
        assertNull(WsqUtilities.getProperties(text));
        assertNull(WsqUtilities.expand(text));
    }

    @Test
    public void missingInputAndBadBitratesAreRejected() {
        Bitmap bitmap = stripes(8, 8);
        // Each call must throw IllegalArgumentException: the null inputs, and compress with
        // bitrates of 0 and 8.5.
        Runnable[] calls = {
                () -> WsqUtilities.getProperties(null),
                () -> WsqUtilities.expand(null),
                () -> WsqUtilities.compress(null, 0.75f),
                () -> WsqUtilities.compress(bitmap, 0f),
                () -> WsqUtilities.compress(bitmap, 8.5f),
                () -> NfiqUtilities.calculateNfiq(null),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                // fail throws an AssertionError, which the catch below does not catch, so any call
                // that returns normally fails the test.
                fail("no IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
