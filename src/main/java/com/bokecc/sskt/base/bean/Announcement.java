/*
 * Serializable holder for one announcement: an action string and a message string, each null until
 * set, plus two public action names.
 */
package com.bokecc.sskt.base.bean;

import java.io.Serializable;

/**
 * 公告bean
 */

public class Announcement implements Serializable {

    /**
     * Nothing in this class checks the action field against these two values.
     */
    public static final String RELEASE = "release";
    public static final String REMOVE = "remove";

    private String action;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

}
