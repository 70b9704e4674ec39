// Stand-in for the scanner SDK's listener of scanner-wide events (the SDK can't be had here).
package com.jalvonix.ibscanultimate;

public interface IBScanListener {
    void scanDeviceAttached(int deviceId);

    void scanDeviceDetached(int deviceId);

    void scanDevicePermissionGranted(int deviceId, boolean granted);

    void scanDeviceCountChanged(int deviceCount);

    void scanDeviceInitProgress(int deviceIndex, int progressValue);

    void scanDeviceOpenComplete(int deviceIndex, IBScanDevice device, IBScanException exception);
}
