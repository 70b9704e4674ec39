// Robolectric shadow that stands in for the native NBIS library nbisutilitiesjni behind
// com.jalvonix.NbisUtilities.NfiqUtilities on the Robolectric host (no registry serves the library).
// It skips the class's System.loadLibrary and scores with the plain NFIQ stand-in PlainNfiq.
package nbis;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.jalvonix.NbisUtilities.NfiqUtilities")
public class ShadowNfiqUtilities {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int calculateNfiqNative(byte[] pixels, int width, int height) {
        return PlainNfiq.score(pixels, width, height);
    }
}
