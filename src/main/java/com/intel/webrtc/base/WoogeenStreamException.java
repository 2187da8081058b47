package com.intel.webrtc.base;

/**
 * Exception that indicates error of Stream.
 */
public class WoogeenStreamException extends WoogeenException {
    /**
     * Code that indicates what errors happened.
     */
    public enum Code {
        /**
         * Get device permission denied by user.
         */
        STREAM_LOCAL_ACCESS_DENIED(1101),
        /**
         * Could not get device.
         */
        STREAM_LOCAL_DEVICE_NOT_FOUND(1102),
        /**
         * Device has been disabled by user.
         */
        STREAM_LOCAL_DEVICE_NOT_ENABLED(1103);

        /**
         * Numeric form returned by getValue, e.g. 1101 for STREAM_LOCAL_ACCESS_DENIED.
         */
        private final int value;

        private Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Code code;

    /**
     * The code is stored as given and may be null. The message is handled by WoogeenException.
     */
    public WoogeenStreamException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
