/*
 * Wraps three native routines: reading header values from encoded image data, decoding that data
 * into a Bitmap, and encoding a Bitmap at a chosen bitrate. expand calls getProperties first and
 * decodes only 8-bit data. It then uses the reported width and height to rebuild the gray bytes as
 * an opaque ARGB_8888 Bitmap. compress flattens the Bitmap the same way NfiqUtilities does before
 * its native call.
 */
package com.jalvonix.NbisUtilities;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Properties;

public class WsqUtilities {

	private static native int[] getPropertiesNative(byte[] wsq);

	public static Properties getProperties(byte[] wsq) {
		if (wsq == null) {
			throw new IllegalArgumentException("received null data");
		}
		Properties properties = null;
		// A null array from native code yields a null result; otherwise the first five slots map
		// in order to width, height, bpp, resolution and a nonzero lossy flag.
		int[] propertyArray = getPropertiesNative(wsq);
		if (propertyArray != null) {
			properties = new Properties();
			properties.setProperty("width", Integer.toString(propertyArray[0]));
			properties.setProperty("height", Integer.toString(propertyArray[1]));
			properties.setProperty("bpp", Integer.toString(propertyArray[2]));
			properties.setProperty("resolution", Integer.toString(propertyArray[3]));
			properties.setProperty("isLossy", Boolean.toString(propertyArray[4] != 0));
		}
		return properties;
	}
	
	private static native byte[] expandNative(byte[] wsq);
	
	public static Bitmap expand(byte[] wsq) {
		if (wsq == null) {
			throw new IllegalArgumentException("received null data");
		}
		Bitmap bitmap = null;
		Properties properties = getProperties(wsq);
		// An unreadable header or any depth other than 8 bits per pixel leaves the result null.
		if (properties != null && Integer.parseInt(properties.getProperty("bpp")) == 8) {
			byte[] data = expandNative(wsq);
			if (data != null) {
				int width = Integer.parseInt(properties.getProperty("width"));
				int height = Integer.parseInt(properties.getProperty("height"));
				long pixelCount = (long) width * height;
				// Rejects empty sizes, an RGBA buffer over Integer.MAX_VALUE bytes and decoded
				// data shorter than width*height; for example, 100x50 needs 5000 input bytes and
				// allocates 20000.
				if (width > 0 && height > 0 && pixelCount * 4L <= Integer.MAX_VALUE && data.length >= pixelCount) {
					// Expand each 8-bit gray sample to an opaque 4-byte pixel
					byte[] pixels = new byte[(int) (pixelCount * 4L)];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int index = (y * width) + x;
							byte gray = data[index];
							pixels[(index * 4) + 0] = gray;
							pixels[(index * 4) + 1] = gray;
							pixels[(index * 4) + 2] = gray;
							pixels[(index * 4) + 3] = (byte) 0xff;
						}	
					}
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
				}
			}
		}
		return bitmap;
	}

	private static native byte[] compressNative(byte[] pixels, int width, int height, float bitrate);
	
	public static byte[] compress(Bitmap bitmap, float bitrate) {
		if (bitmap == null) {
			throw new IllegalArgumentException("received null bitmap");
		}
		// The bitrate must lie in (0, 8], so 8.0 passes but 0 is rejected.
		if (bitrate <= 0.0f || bitrate > 8.0f) {
			throw new IllegalArgumentException("received invalid bitrate");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] pixels = new byte[width * height];
		// Keep the low byte of each ARGB pixel as its 8-bit gray value
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				pixels[(y * width) + x] = (byte) bitmap.getPixel(x, y);
			}
		}
		return compressNative(pixels, width, height, bitrate);
	}
	
	static {
		System.loadLibrary("nbisutilitiesjni");
	}
	
}
