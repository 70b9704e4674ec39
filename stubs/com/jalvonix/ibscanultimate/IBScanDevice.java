// Stand-in for the scanner SDK's IBScanDevice (the SDK and its USB scanner can't be had here). Its
// platen holds the image file named by the system property ibscan.finger, read anew at each
// capture as 8-bit grey; no file means nothing lies on the platen, which reads as a white image.
// A finger is there when some pixels are darker than mid grey. NFIQ scores and WSQ files come from
// the plain stand-ins in stubs/nbis.
package com.jalvonix.ibscanultimate;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import nbis.PlainNfiq;
import nbis.PlainWsq;

public class IBScanDevice {
    public static final String FINGER_PROPERTY = "ibscan.finger";
    private static final int EMPTY_PLATEN_WIDTH = 256;
    private static final int EMPTY_PLATEN_HEIGHT = 320;
    private static final int EMPTY_PLATEN_GREY = 255;
    // Pixels darker than this belong to a finger.
    private static final int FINGER_GREY = 128;
    private static final int FRAME_MILLISECONDS = 100;

    public enum ImageType {
        FLAT_SINGLE_FINGER, ROLL_SINGLE_FINGER
    }

    public enum ImageResolution {
        RESOLUTION_500
    }

    public enum FingerQualityState {
        FINGER_NOT_PRESENT, GOOD, FAIR, POOR, INVALID_AREA_TOP, INVALID_AREA_LEFT, INVALID_AREA_RIGHT, INVALID_AREA_BOTTOM
    }

    public enum FingerCountState {
        NON_FINGER
    }

    public enum PlatenState {
        CLEARED, HAS_FINGERS
    }

    public enum BeeperType {
        BEEPER_TYPE_NONE, BEEPER_TYPE_MONOTONE
    }

    public enum BeepPattern {
        BEEP_PATTERN_GENERIC
    }

    public enum PropertyId {
        ENABLE_SPOOF
    }

    public enum RollingState {
        NOT_PRESENT, TAKE_ACQUISITION, COMPLETE_ACQUISITION
    }

    public static class LedState {
    }

    public static class RollingData {
        public RollingState rollingState = RollingState.NOT_PRESENT;
        public int rollingLineX = -1;
    }

    /** The corners of a finger, clockwise from the top left. */
    public static class SegmentPosition {
        public int x1, y1, x2, y2, x3, y3, x4, y4;
    }

    /** An 8-bit grey image, row by row. */
    public static class ImageData {
        public byte[] buffer;
        public int width;
        public int height;
        public int pitch;
        public int bitsPerPixel = 8;
        public double frameTime;
        public boolean isFinal;

        ImageData(byte[] buffer, int width, int height, double frameTime, boolean isFinal) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.pitch = width;
            this.frameTime = frameTime;
            this.isFinal = isFinal;
        }

        public Bitmap toBitmap() {
            return toBitmapScaled(width, height);
        }

        /** A mutable grey ARGB_8888 bitmap of the given size, each pixel taken from the nearest sample. */
        public Bitmap toBitmapScaled(int scaledWidth, int scaledHeight) {
            int[] pixels = new int[scaledWidth * scaledHeight];
            for (int y = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++) {
                    int grey = buffer[(y * height / scaledHeight) * pitch + (x * width / scaledWidth)] & 0xff;
                    pixels[y * scaledWidth + x] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
            return bitmap;
        }

        byte[] rows() {
            byte[] rows = new byte[width * height];
            for (int y = 0; y < height; y++) {
                System.arraycopy(buffer, y * pitch, rows, y * width, width);
            }
            return rows;
        }
    }

    private IBScanDeviceListener m_listener;
    private boolean m_bOpened = true;
    private volatile Thread m_captureThread;
    private ImageType m_captureType = ImageType.FLAT_SINGLE_FINGER;
    private final Map<Long, byte[]> m_fingerImages = new HashMap<Long, byte[]>();

    IBScanDevice() {
    }

    public void setScanDeviceListener(IBScanDeviceListener listener) {
        m_listener = listener;
    }

    public boolean isOpened() throws IBScanException {
        return m_bOpened;
    }

    public void close() throws IBScanException {
        cancelCaptureImage();
        m_bOpened = false;
    }

    /** The stand-in scanner has no spoof detection, so its properties change nothing. */
    public void setProperty(PropertyId propertyId, String value) throws IBScanException {
    }

    public LedState getOperableLEDs() throws IBScanException {
        return new LedState();
    }

    public BeeperType getOperableBeeper() throws IBScanException {
        return BeeperType.BEEPER_TYPE_MONOTONE;
    }

    /** The stand-in's beeper makes no sound. */
    public void setBeeper(BeepPattern pattern, int soundTone, int duration, int reserved1, int reserved2) throws IBScanException {
    }

    public RollingData getRollingInfo() throws IBScanException {
        return new RollingData();
    }

    public boolean isCaptureAvailable(ImageType imageType, ImageResolution resolution) throws IBScanException {
        return imageType == ImageType.FLAT_SINGLE_FINGER;
    }

    public boolean isCaptureActive() throws IBScanException {
        return m_captureThread != null;
    }

    /**
     * Starts a thread that sends preview frames and the finger quality until a finger lies on the
     * platen, then the acquisition's completion and its result.
     */
    public void beginCaptureImage(final ImageType imageType, ImageResolution resolution, int captureOptions) throws IBScanException {
        if (!m_bOpened || !isCaptureAvailable(imageType, resolution)) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        if (isCaptureActive()) {
            throw new IBScanException(IBScanException.Type.DEVICE_ACTIVE);
        }
        m_captureType = imageType;
        m_captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(imageType);
            }
        }, "stand-in scanner");
        m_captureThread.start();
    }

    public void cancelCaptureImage() throws IBScanException {
        m_captureThread = null;
    }

    /** {status, image, type, finger count, segment images, segment positions} of the platen now. */
    public Object[] captureImageExtended() throws IBScanException {
        ImageData image = readPlaten(true);
        SegmentPosition finger = findFinger(image);
        if (finger == null) {
            return new Object[]{null, image, m_captureType, Integer.valueOf(0), new ImageData[0], new SegmentPosition[0]};
        }
        return new Object[]{null, image, m_captureType, Integer.valueOf(1), new ImageData[]{crop(image, finger)}, new SegmentPosition[]{finger}};
    }

    public int calculateNfiqScore(ImageData image) throws IBScanException {
        return PlainNfiq.score(image.rows(), image.width, image.height);
    }

    public void wsqEncodeToFile(String fileName, byte[] buffer, int width, int height, int pitch, int bitsPerPixel, int pixelPerInch, double bitRate, String comment) throws IBScanException {
        ImageData image = new ImageData(buffer, width, height, 0, true);
        image.pitch = pitch;
        try (OutputStream out = new FileOutputStream(fileName)) {
            out.write(PlainWsq.encode(image.rows(), width, height, pixelPerInch));
        } catch (IOException ex) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
    }

    /** Keeps the image as the reference under its key; a kept key is replaced only when forced. */
    public void addFingerImage(ImageData image, long key, ImageType imageType, boolean flagForce) throws IBScanException {
        if (!flagForce && m_fingerImages.containsKey(key)) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
        m_fingerImages.put(key, image.rows());
    }

    public void removeFingerImage(long key) throws IBScanException {
        m_fingerImages.remove(key);
    }

    /** The key, among the keys set in keyMask, of a kept image with the same pixels; 0 for none. */
    public long isFingerDuplicated(ImageData image, long keyMask, ImageType imageType, int securityLevel) throws IBScanException {
        byte[] candidate = image.rows();
        for (Map.Entry<Long, byte[]> kept : m_fingerImages.entrySet()) {
            if ((kept.getKey() & keyMask) != 0 && Arrays.equals(kept.getValue(), candidate)) {
                return kept.getKey();
            }
        }
        return 0;
    }

    private void capture(ImageType imageType) {
        Thread self = Thread.currentThread();
        while (m_captureThread == self) {
            ImageData frame = readPlaten(false);
            SegmentPosition finger = findFinger(frame);
            IBScanDeviceListener listener = m_listener;
            listener.deviceFingerQualityChanged(this, new FingerQualityState[]{
                    finger == null ? FingerQualityState.FINGER_NOT_PRESENT : FingerQualityState.GOOD});
            listener.deviceImagePreviewAvailable(this, frame);
            if (finger != null) {
                m_captureThread = null;
                frame.isFinal = true;
                listener.deviceAcquisitionCompleted(this, imageType);
                listener.deviceImageResultExtendedAvailable(this, null, frame, imageType, 1,
                        new ImageData[]{crop(frame, finger)}, new SegmentPosition[]{finger});
                return;
            }
            try {
                Thread.sleep(FRAME_MILLISECONDS);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private static ImageData readPlaten(boolean isFinal) {
        long start = System.nanoTime();
        String fileName = System.getProperty(FINGER_PROPERTY);
        BufferedImage image = null;
        if (fileName != null && new File(fileName).isFile()) {
            try {
                image = ImageIO.read(new File(fileName));
            } catch (IOException ex) {
                image = null;
            }
        }
        int width = (image == null) ? EMPTY_PLATEN_WIDTH : image.getWidth();
        int height = (image == null) ? EMPTY_PLATEN_HEIGHT : image.getHeight();
        byte[] grey = new byte[width * height];
        Arrays.fill(grey, (byte) EMPTY_PLATEN_GREY);
        for (int y = 0; image != null && y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                grey[y * width + x] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
            }
        }
        return new ImageData(grey, width, height, (System.nanoTime() - start) / 1e9, isFinal);
    }

    /** The bounding box of the pixels darker than FINGER_GREY, or null when there are none. */
    private static SegmentPosition findFinger(ImageData image) {
        int left = image.width, top = image.height, right = -1, bottom = -1;
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                if ((image.buffer[y * image.pitch + x] & 0xff) < FINGER_GREY) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        SegmentPosition position = new SegmentPosition();
        position.x1 = left;
        position.y1 = top;
        position.x2 = right;
        position.y2 = top;
        position.x3 = right;
        position.y3 = bottom;
        position.x4 = left;
        position.y4 = bottom;
        return position;
    }

    private static ImageData crop(ImageData image, SegmentPosition box) {
        int width = box.x2 - box.x1 + 1;
        int height = box.y3 - box.y1 + 1;
        byte[] grey = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(image.buffer, (box.y1 + y) * image.pitch + box.x1, grey, y * width, width);
        }
        return new ImageData(grey, width, height, image.frameTime, true);
    }
}
