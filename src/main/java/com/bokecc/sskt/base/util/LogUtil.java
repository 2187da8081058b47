/*
 * Gates android.util.Log output on the SDK-wide log switch in CCInteractSDK; each level method
 * forwards the message only when logging is on and the message is non-empty.
 */
package com.bokecc.sskt.base.util;

import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sskt.base.CCInteractSDK;

public class LogUtil {

    private LogUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Drops null or empty messages, and drops everything while isLogOut returns false.
     */
    private static boolean isLoggable(String msg) {
        return CCInteractSDK.getInstance().isLogOut() && !TextUtils.isEmpty(msg);
    }

    public static void e(String tag, String msg) {
        if (isLoggable(msg)) {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(msg)) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(msg)) {
            Log.w(tag, msg);
        }
    }
}
