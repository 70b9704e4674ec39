// Stand-in for the scanner SDK's common types (the SDK and its USB scanner can't be had here): only
// the finger position that the capture sequence names.
package com.jalvonix.ibscancommon;

public class IBCommon {
    public enum FingerPosition {
        UNKNOWN
    }
}
