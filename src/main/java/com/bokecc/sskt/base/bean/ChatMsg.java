/*
 * Serializable chat message: an int type, the message text and a time string, with two named type
 * values.
 */
package com.bokecc.sskt.base.bean;

import android.support.annotation.IntDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChatMsg implements Serializable {

    /**
     * The ChatType annotation has source retention only, and setType takes a plain int, so any
     * value is stored. The default of 0 equals TYPE_TXT.
     */
    @ChatType
    private int type;
    private String msg;
    private String time;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_TXT, TYPE_IMG})
    public @interface ChatType{}

    public static final int TYPE_TXT = 0;
    public static final int TYPE_IMG = 1;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
