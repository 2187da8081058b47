/*
 * Checked exception with only a message and nothing beyond Exception.
 */
package com.bokecc.sskt.base.exception;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
