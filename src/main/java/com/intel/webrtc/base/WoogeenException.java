/*
 * Keeps its own message field, which getMessage returns instead of the superclass's, which is
 * never set.
 */
package com.intel.webrtc.base;

public class WoogeenException extends Exception {
    private String message;
    public WoogeenException(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
