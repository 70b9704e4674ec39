// Plain stand-in for the NFIQ scorer of the native NBIS library (no served package computes NFIQ,
// and a real one would outgrow all its callers). Used by the stand-in scanner and by the shadow of
// NfiqUtilities.
package nbis;

public class PlainNfiq {
    // The least standard deviation of the grey levels that earns scores 1 to 4.
    private static final double[] CONTRAST_FOR_SCORE = {64, 48, 32, 16};

    /**
     * Scores 8-bit grey pixels from 1 (best) to 5 (worst) by their contrast: an empty platen is
     * flat and scores 5, a finger with clear dark ridges on a light ground 1 or 2.
     */
    public static int score(byte[] pixels, int width, int height) {
        // NBIS NFIQ rates minutiae features by neural net; this rates contrast.
        int count = width * height;
        double sum = 0;
        double sumOfSquares = 0;
        for (int i = 0; i < count; i++) {
            int grey = pixels[i] & 0xff;
            sum += grey;
            sumOfSquares += (double) grey * grey;
        }
        double mean = sum / count;
        double deviation = Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean));
        for (int score = 1; score <= CONTRAST_FOR_SCORE.length; score++) {
            if (deviation >= CONTRAST_FOR_SCORE[score - 1]) {
                return score;
            }
        }
        return 5;
    }
}
