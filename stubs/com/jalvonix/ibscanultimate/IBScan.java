// Stand-in for the scanner SDK's IBScan (the SDK and its USB scanners can't be had here). It lists
// the stand-in scanners that the system properties set: ibscan.devices (how many are attached,
// default 1) and ibscan.locked (whether they are locked, default false), read at each call.
package com.jalvonix.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.HashSet;
import java.util.Set;

public class IBScan {
    public static final String DEVICES_PROPERTY = "ibscan.devices";
    public static final String LOCKED_PROPERTY = "ibscan.locked";
    // The USB vendor id of the stand-in scanners, of the stand-in's own choosing.
    public static final int VENDOR_ID = 0x5354;
    private static final String PRODUCT_NAME = "COLUMBO";
    private static final String VERSION = "1.0.0";

    public enum HashType {
        SHA256
    }

    public static class DeviceDesc {
        public String serialNumber;
        public String productName;
        public String fwVersion;
        public boolean isLocked;
    }

    public static class SdkVersion {
        public String product = "Stand-in scanner SDK";
        public String file = VERSION + " (stand-in)";

        @Override
        public String toString() {
            return product + " " + file;
        }
    }

    private static IBScan s_instance;
    private IBScanListener m_listener;
    private final Set<Integer> m_permittedDeviceIds = new HashSet<Integer>();

    public static synchronized IBScan getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new IBScan();
        }
        return s_instance;
    }

    public static boolean isScanDevice(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID;
    }

    public void setScanListener(IBScanListener listener) {
        m_listener = listener;
    }

    public boolean hasPermission(int deviceId) {
        return m_permittedDeviceIds.contains(deviceId);
    }

    /** Grants at once and answers through the listener, as a user's grant would. */
    public void requestPermission(int deviceId) {
        m_permittedDeviceIds.add(deviceId);
        if (m_listener != null) {
            m_listener.scanDevicePermissionGranted(deviceId, true);
        }
    }

    public int getDeviceCount() throws IBScanException {
        return Integer.getInteger(DEVICES_PROPERTY, 1);
    }

    public DeviceDesc getDeviceDescription(int deviceIndex) throws IBScanException {
        checkDeviceIndex(deviceIndex);
        DeviceDesc desc = new DeviceDesc();
        desc.serialNumber = String.format("STANDIN%04d", deviceIndex + 1);
        desc.productName = PRODUCT_NAME;
        desc.fwVersion = VERSION;
        desc.isLocked = Boolean.getBoolean(LOCKED_PROPERTY);
        return desc;
    }

    public IBScanDevice openDevice(int deviceIndex) throws IBScanException {
        checkDeviceIndex(deviceIndex);
        return new IBScanDevice();
    }

    /** The stand-in holds no customer keys, so a locked scanner stays locked. */
    public void setCustomerKey(int deviceIndex, HashType hashType, String customerKey) throws IBScanException {
        throw new IBScanException(IBScanException.Type.RESOURCE_LOCKED);
    }

    public String getRequiredSDKVersion(int deviceIndex) throws IBScanException {
        checkDeviceIndex(deviceIndex);
        return VERSION;
    }

    public String getErrorString(int errorCode) throws IBScanException {
        for (IBScanException.Type type : IBScanException.Type.values()) {
            if (type.toCode() == errorCode) {
                return type.name();
            }
        }
        throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
    }

    public SdkVersion getSdkVersion() throws IBScanException {
        return new SdkVersion();
    }

    private void checkDeviceIndex(int deviceIndex) throws IBScanException {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) {
            throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
        }
    }
}
