/*
 * Flattens a Bitmap into a row-major buffer of one byte per pixel and passes it, with its size, to
 * a native routine whose integer result is returned; the native library loads when the class
 * initializes.
 */
package com.jalvonix.NbisUtilities;

import android.graphics.Bitmap;

public class NfiqUtilities {
	
	private static native int calculateNfiqNative(byte[] pixels, int width, int height);
	
	public static int calculateNfiq(Bitmap bitmap) {
		if (bitmap == null) {
			throw new IllegalArgumentException("received null bitmap");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] pixels = new byte[width * height];
		// Keep the low byte of each ARGB pixel as its 8-bit gray value
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Rows sit end to end at y*width+x, so pixel (2,1) of a 4-wide image lands at
				// index 6.
				pixels[(y * width) + x] = (byte) bitmap.getPixel(x, y);
			}
		}
		return calculateNfiqNative(pixels, width, height);
	}
	
	static {
		System.loadLibrary("nbisutilitiesjni");
	}
	
}
