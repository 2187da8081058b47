/*
 * Holds the process-wide SDK setup: init stores the context weakly, together with the log flag,
 * exactly once, and getInstance returns that object, or null before init has run.
 */
package com.bokecc.sskt.base;

import android.content.Context;

import com.bokecc.sskt.base.exception.InitializeException;

import java.lang.ref.WeakReference;

/**
 * 初始化
 */

public class CCInteractSDK {
    /**
     * Held weakly, so getContext returns null once the context has been garbage collected.
     */
    private WeakReference<Context> contextRef;
    private boolean logOut;

    private CCInteractSDK(Context context, boolean logOut) {
        this.contextRef = new WeakReference<>(context);
        this.logOut = logOut;
    }

    private static CCInteractSDK instance;

    /**
     * @param context           上下文
     * @param logOut            是否输出log日志
     */
    public static void init(Context context, boolean logOut) {
        // A second call to init throws InitializeException instead of replacing the instance,
        // whether it is caught before or inside the lock.
        if (null == instance) {
            synchronized (CCInteractSDK.class) {
                if (null != instance)
                    throw new InitializeException("多次调用init()进行初始化操作");
                instance = new CCInteractSDK(context, logOut);
            }
        } else {
            throw new InitializeException("多次调用init()进行初始化操作");
        }
    }

    public static CCInteractSDK getInstance() {
        return instance;
    }

    public Context getContext() {
        return null == contextRef ? null : contextRef.get();
    }

    public boolean isLogOut() {
        return logOut;
    }
}
