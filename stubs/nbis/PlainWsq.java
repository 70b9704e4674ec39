// Plain stand-in for the WSQ encoder of the native NBIS library (no served package encodes WSQ, and
// a real encoder would outgrow all its callers). It writes a valid WSQ stream that codes no
// subband: a reader gets back the size, the PPI and a flat image of the mean grey level. Used by
// the stand-in scanner and by the shadow of WsqUtilities.
package nbis;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PlainWsq {
    static final int SOI = 0xffa0;
    static final int EOI = 0xffa1;
    static final int SOF = 0xffa2;
    static final int SOB = 0xffa3;
    static final int DTT = 0xffa4;
    static final int DQT = 0xffa5;
    static final int DHT = 0xffa6;
    static final int COM = 0xffa8;
    static final String NISTCOM = "NIST_COM";
    private static final int SUBBANDS = 64;
    private static final int COEFFICIENT_SCALE = 9;
    // Halves of the standard 9/7 filter pair, as the DTT table stores them: first the 4 values
    // behind the 7-tap high pass, then the 5 behind the 9-tap low pass.
    private static final double[] HIGH_PASS_HALF = {0.78848561640566, 0.040689417609558, -0.41809227322221, -0.064538882628938};
    private static final double[] LOW_PASS_HALF = {0.85269867900940, -0.37740285561265, -0.11062440441842, 0.023849465019380, 0.037828455506995};

    /** Encodes 8-bit grey pixels, row by row; ppi -1 stands for an unknown resolution. */
    public static byte[] encode(byte[] pixels, int width, int height, int ppi) {
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += pixels[i] & 0xff;
        }
        int mean = (int) Math.round((double) sum / (width * height));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, SOI);

        byte[] comment = (NISTCOM + " 5\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height
                + "\nPIX_DEPTH 8\nPPI " + ppi + "\n").getBytes(StandardCharsets.US_ASCII);
        writeShort(out, COM);
        writeShort(out, 2 + comment.length);
        out.write(comment, 0, comment.length);

        writeShort(out, DTT);
        writeShort(out, 4 + 6 * (HIGH_PASS_HALF.length + LOW_PASS_HALF.length));
        out.write(7);
        out.write(9);
        for (double coefficient : HIGH_PASS_HALF) {
            writeCoefficient(out, coefficient);
        }
        for (double coefficient : LOW_PASS_HALF) {
            writeCoefficient(out, coefficient);
        }

        // Bin widths of 0 leave every subband uncoded.
        writeShort(out, DQT);
        writeShort(out, 5 + 6 * SUBBANDS);
        out.write(0);
        writeShort(out, 0);
        for (int band = 0; band < SUBBANDS; band++) {
            out.write(0);
            writeShort(out, 0);
            out.write(0);
            writeShort(out, 0);
        }

        // One Huffman table with a single one-bit code.
        writeShort(out, DHT);
        writeShort(out, 20);
        out.write(0);
        out.write(1);
        for (int bits = 2; bits <= 16; bits++) {
            out.write(0);
        }
        out.write(1);

        // Black 0, white 255, the size, M the mean grey, R 1, encoder 2, software 0.
        writeShort(out, SOF);
        writeShort(out, 17);
        out.write(0);
        out.write(255);
        writeShort(out, height);
        writeShort(out, width);
        out.write(0);
        writeShort(out, mean);
        out.write(0);
        writeShort(out, 1);
        out.write(2);
        writeShort(out, 0);

        writeShort(out, SOB);
        writeShort(out, 3);
        out.write(0);
        writeShort(out, EOI);
        return out.toByteArray();
    }

    private static void writeCoefficient(ByteArrayOutputStream out, double coefficient) {
        long value = Math.round(Math.abs(coefficient) * Math.pow(10, COEFFICIENT_SCALE));
        out.write(coefficient < 0 ? 1 : 0);
        out.write(COEFFICIENT_SCALE);
        writeShort(out, (int) (value >>> 16));
        writeShort(out, (int) value);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
