/*
 * Checked exception with only a message, which callers must declare or catch.
 */
package com.bokecc.sskt.base.exception;

public class StreamException extends Exception {

    public StreamException(String message) {
        super(message);
    }
}
