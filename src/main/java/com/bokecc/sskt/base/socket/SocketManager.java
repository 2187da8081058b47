/*
 * Wraps a Socket.IO client connection for a subclass, which supplies the room event bindings and
 * the connect and reconnect hooks. init runs on a background thread: it releases any previous
 * socket, opens a new one that retries up to five times, and then binds the base lifecycle
 * listeners followed by bindInteractEvent. The lifecycle listeners count connect errors and
 * reconnect attempts. Once either count reaches five, an error-type event calls
 * disconnectListener; a plain disconnect calls it only when release or disconnet has not set
 * released. emit sends only while the socket reports connected.
 */
package com.bokecc.sskt.base.socket;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Arrays;

public abstract class SocketManager {

    private static final String TAG = SocketManager.class.getSimpleName();

    /* 事件名称 */
    protected static final String CHAT_MESSAGE = "chat_message";
    protected static final String CHAT_IMG = "media_chat";
    protected static final String START_LIVE_RECEIVE = "publish_stream";
    protected static final String STOP_LIVE_RECEIVE = "end_stream";
    protected static final String USER_USER_COUNT = "room_user_count";
    protected static final String ROOM_SETTING_RECEIVE = "switch_settings";
    protected static final String ANNOUNCEMENT_RECEIVE = "announcement";
    protected static final String ROOM_CONTEXT = "room_context";
    protected static final String KICK_OUT = "kick_out";
    protected static final String SPEAK = "speak_context";
    protected static final String ROOM_TIMER = "room_timer";
    protected static final String START_ROLL_CALL = "start_rollcall";
    protected static final String ROLL_CALL_LIST = "rollcall_list";
    protected static final String ANSWER_ROLL_CALL = "answer_rollcall";
    protected static final String PAGE_CHANGE = "page_change";
    protected static final String ANIMATION_CHANGE = "animation_change";
    protected static final String DRAW = "draw";
    protected static final String SWITCH_USER_SETTING = "switch_user_settings";
    protected static final String TEACHER_DOWN = "warn_teacher_selfdown";
    protected static final String START_ANSWER = "start_vote";
    protected static final String STOP_ANSWER = "stop_vote";
    protected static final String ANSWER_RESULT = "vote_result";
    protected static final String REPLY_VOTE = "reply_vote";
    protected static final String LOCK = "speak_lock";
    protected static final String DEVICE_FAIL = "device_fail";
    protected static final String ROUTER = "router";
    /**
     * The live client. init replaces it and release sets it to null, both under this object's
     * monitor, while emit reads it without taking the lock.
     */
    protected Socket mSocket;
    /**
     * Incremented on each reconnecting event and reset to zero by init and by the first connect.
     * When it or connectErrorCount reaches 5, the error, reconnect-error and reconnect-failed
     * handlers notify disconnectListener.
     */
    private int reconnectCount = 0;
    private int connectErrorCount = 0;
    OnDisconnectListener disconnectListener;
    /**
     * Volatile because disconnet writes it under the lock while socket callbacks read it on other
     * threads. While true, the disconnect handler does not notify the listener about a teardown
     * this class started itself.
     */
    private volatile boolean released = false;//是否调用了release，init时重置为false

    abstract protected void bindInteractEvent();

    /**
     * Runs only for the first connect of each socket, because bindBaseEvent registers it with
     * once; later reconnects arrive through onReconnect.
     */
    abstract protected void onConnet();

    abstract protected void onReconnecting();

    abstract protected void onReconnect();

    /**
     * 提供对外初始创建socket的接口
     */
    protected void init(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Held while the socket is replaced, so a release() called meanwhile waits and
                // then disconnects the new socket.
                synchronized (SocketManager.this) {
                    try {
                        // Called reentrantly under the same monitor; it disconnects and unbinds
                        // the old socket, and released stays true until the end of this block.
                        release();
                        IO.Options opts = new IO.Options();
                        // forceNew gives each init its own connection instead of sharing one per
                        // URL, and five retries match the thresholds checked in bindBaseEvent.
                        opts.forceNew = true;
                        opts.reconnection = true;
                        opts.reconnectionAttempts = 5;

                        mSocket = IO.socket(url, opts);
                        mSocket.connect();
                        bindBaseEvent();
                        bindInteractEvent();
                        connectErrorCount = 0;
                        reconnectCount = 0;
                        released = false;
                    } catch (Exception e) {
                        // Thrown on the worker thread, so it never reaches init's caller; only the
                        // cause's message is kept.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 不可恢复操作，不需要再连接时不用掉次方法
     */
    protected synchronized void release() {
        disconnet();
        mSocket = null;
    }

    protected synchronized void disconnet() {
        // Set before disconnecting, so a disconnect event caused by this teardown does not reach
        // disconnectListener.
        released = true;
        if (mSocket != null) {
            mSocket.disconnect();
        }
        if (mSocket != null) {
            // off() with no arguments removes every listener, including those added by
            // bindInteractEvent, so the old socket cannot call back afterwards.
            mSocket.off();
        }
    }

    /**
     * Events sent while offline are dropped rather than queued; the caller gets no signal apart
     * from the error log.
     */
    protected void emit(final String event, final Object... args) {
        if (mSocket == null || !mSocket.connected()) {
            Log.e(TAG, "pusher offline please wait...");
            return;
        }
        mSocket.emit(event, args);
    }

    /**
     * 连接断开，或重连、连接错误次数>=5次时回调
     */
    protected interface OnDisconnectListener {
        void onDisconnect();
    }

    protected void bindBaseEvent() {
        // Uses once, so the counters are reset only by the first connect; a later successful
        // reconnect leaves both counters unchanged.
        mSocket.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- connect ----");
                reconnectCount = 0;
                connectErrorCount = 0;
                onConnet();
            }
        }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- disconnect ---- " + Arrays.toString(args));
                if (!released && disconnectListener != null) {
                    disconnectListener.onDisconnect();
                }
            }
        }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- timeout ---- " + Arrays.toString(args));
            }
        }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- error ---- " + Arrays.toString(args));
                connectErrorCount++;
                // The count is incremented before the check. For example, the fifth error brings
                // connectErrorCount to 5 and notifies, and every later error-type event notifies
                // again.
                if ((reconnectCount >= 5 || connectErrorCount >= 5)
                        && disconnectListener != null) {
                    disconnectListener.onDisconnect();
                }
            }
        }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.i(TAG, "---- onReconnecting ---- ");
                reconnectCount++;
                onReconnecting();
            }
        }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- onReconnect ---- ");
                onReconnect();
            }
        }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- onReconnect error ---- ");
                if ((reconnectCount >= 5 || connectErrorCount >= 5) && disconnectListener != null) {
                    disconnectListener.onDisconnect();
                }
            }
        }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.i(TAG, "---- onReconnect failed ---- ");
                if ((reconnectCount >= 5 || connectErrorCount >= 5) && disconnectListener != null) {
                    disconnectListener.onDisconnect();
                }
            }
        });
    }


}
