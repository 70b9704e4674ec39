// Stand-in for the scanner SDK's exception (the SDK can't be had here). The error types come first
// and the warning types after INVALID_PARAM_VALUE: callers count every type ordered after it as a
// warning.
package com.jalvonix.ibscanultimate;

public class IBScanException extends Exception {
    public enum Type {
        RESOURCE_LOCKED(-3),
        ALREADY_INITIALIZED(-201),
        DEVICE_ACTIVE(-203),
        USB20_REQUIRED(-209),
        DEVICE_HIGHER_SDK_REQUIRED(-214),
        INVALID_PARAM_VALUE(-2),
        WARNING_IMAGE_QUALITY(1);

        private final int m_code;

        Type(int code) {
            m_code = code;
        }

        public int toCode() {
            return m_code;
        }
    }

    private final Type m_type;

    public IBScanException(Type type) {
        super(type.name());
        m_type = type;
    }

    public Type getType() {
        return m_type;
    }
}
