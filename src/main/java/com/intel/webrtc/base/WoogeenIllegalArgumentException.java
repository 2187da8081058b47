/*
 * Marks invalid-argument errors; the message is stored by WoogeenException.
 */
package com.intel.webrtc.base;

public class WoogeenIllegalArgumentException extends WoogeenException {
    public WoogeenIllegalArgumentException(String message) {
        super(message);
    }
}
