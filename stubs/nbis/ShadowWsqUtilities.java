// Robolectric shadow that stands in for the native NBIS library nbisutilitiesjni behind
// com.jalvonix.NbisUtilities.WsqUtilities on the Robolectric host (no registry serves the library).
// It skips the class's System.loadLibrary; reading WSQ hands on to jnbis, and compressing writes
// the plain WSQ stream of PlainWsq.
package nbis;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(className = "com.jalvonix.NbisUtilities.WsqUtilities")
public class ShadowWsqUtilities {
    // The resolution of a stream that does not say it.
    private static final int UNKNOWN_PPI = -1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** {width, height, bpp, resolution, isLossy}, or null for bytes that are not WSQ. */
    @Implementation
    protected static int[] getPropertiesNative(byte[] wsq) {
        Bitmap bitmap = decode(wsq);
        if (bitmap == null) {
            return null;
        }
        return new int[]{bitmap.getWidth(), bitmap.getHeight(), bitmap.getDepth(), nistcomPpi(wsq), bitmap.getLossyFlag()};
    }

    /** The 8-bit grey samples, row by row, or null for bytes that are not WSQ. */
    @Implementation
    protected static byte[] expandNative(byte[] wsq) {
        Bitmap bitmap = decode(wsq);
        return (bitmap == null) ? null : bitmap.getPixels();
    }

    @Implementation
    protected static byte[] compressNative(byte[] pixels, int width, int height, float bitrate) {
        // The bitrate is ignored and PPI is always -1, whereas NBIS sets quantization from the
        // bitrate.
        return PlainWsq.encode(pixels, width, height, UNKNOWN_PPI);
    }

    private static Bitmap decode(byte[] wsq) {
        try {
            return Jnbis.wsq().decode(wsq).asBitmap();
        } catch (RuntimeException notWsq) {
            return null;
        }
    }

    /** The PPI line of the NISTCOM comment among the tables before the first block, or -1. */
    private static int nistcomPpi(byte[] wsq) {
        int at = 2;
        while (at + 4 <= wsq.length) {
            int marker = readShort(wsq, at);
            int length = readShort(wsq, at + 2);
            if (marker == PlainWsq.SOB || marker == PlainWsq.EOI) {
                break;
            }
            String comment = (marker == PlainWsq.COM) ? new String(wsq, at + 4, length - 2, StandardCharsets.US_ASCII) : "";
            if (comment.startsWith(PlainWsq.NISTCOM)) {
                for (String line : comment.split("\n")) {
                    if (line.startsWith("PPI ")) {
                        return Integer.parseInt(line.substring(4).trim());
                    }
                }
            }
            at += 2 + length;
        }
        return UNKNOWN_PPI;
    }

    private static int readShort(byte[] bytes, int at) {
        return ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
    }
}
