/*
 * Serializable pairing of a sender CCUser with the ChatMsg it sent; both are stored by reference.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;

public class ChatPublic implements Serializable {

    private CCUser from;

    private ChatMsg msg;


    public CCUser getFrom() {
        return from;
    }

    public void setFrom(CCUser from) {
        this.from = from;
    }

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }
}
