/*
 * Checked exception with a message; SocketEvent.dealWithMsg throws it for empty text.
 */
package com.bokecc.sskt.base.exception;

public class ChatMsgIllegalException extends Exception {

    public ChatMsgIllegalException(String message) {
        super(message);
    }
}
