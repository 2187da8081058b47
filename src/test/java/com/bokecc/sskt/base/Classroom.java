package com.bokecc.sskt.base;

import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.net.EasyOKHttp;
import com.bokecc.stub.server.RoomServer;
import com.intel.webrtc.base.TestCameras;

import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: the stand-in server with one room, and the room client joined to it the way an
 * app joins. Callbacks come on the main looper, so every wait idles it.
 */
public final class Classroom {
    public static final long TIMEOUT_MS = 20000;
    public static final String PASSWORD = "pw";

    public final RoomServer server;
    public final String roomId;
    public final CCAtlasClient client;

    private Classroom(RoomServer server, String roomId) {
        this.server = server;
        this.roomId = roomId;
        if (CCInteractSDK.getInstance() == null) {
            CCInteractSDK.init(RuntimeEnvironment.getApplication(), false);
        }
        this.client = CCAtlasClient.getInstance();
    }

    /** Starts a server with one room and points the SDK at it; nothing is joined yet. */
    public static Classroom open() throws Exception {
        TestCameras.register();
        RoomServer server = RoomServer.start();
        System.setProperty(EasyOKHttp.BASE_URL_PROPERTY, server.baseUrl());
        return new Classroom(server, server.createRoom("Room", PASSWORD));
    }

    /** Logs in and joins as a new account, then waits for the room context. */
    public CCInteractBean join(int role) throws Exception {
        String account = "u-" + UUID.randomUUID().toString().substring(0, 8);
        Result<String> login = new Result<>();
        client.login(roomId, account, role, account, PASSWORD, login);
        Result<CCInteractBean> join = new Result<>();
        client.join(login.await(), account, "", join);
        CCInteractBean bean = join.await();
        waitFor(() -> client.getUserList() != null);
        return bean;
    }

    /** Leaves the conference and the chat room, if joined, and stops the server. */
    public void close() throws Exception {
        try {
            Result<Void> leave = new Result<>();
            client.leave(leave);
            waitFor(() -> leave.done);
            client.disconnectSocket();
        } finally {
            server.stop();
        }
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper until the condition holds, or fails after TIMEOUT_MS. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Collects the streams the client offers for subscription, and those it removes. */
    public static void listenForStreams(CCAtlasClient client, List<CCStream> offered, List<CCStream> removed) {
        client.setOnNotifyStreamListener(new CCAtlasClient.OnNotifyStreamListener() {
            @Override
            public void onStreamAllowSub(CCStream stream) {
                offered.add(stream);
            }

            @Override
            public void onStreamRemoved(CCStream stream) {
                removed.add(stream);
            }

            @Override
            public void onStreamError() {
            }
        });
    }

    /** The answer to one SDK call: its value, or "code message" on failure. */
    public static class Result<T> implements CCAtlasCallBack<T> {
        public volatile boolean done;
        public volatile T value;
        public volatile String error;

        @Override
        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onFailure(int code, String message) {
            error = code + " " + message;
            done = true;
        }

        /** Waits for the answer and fails on an error. */
        public T await() throws Exception {
            waitFor(() -> done);
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }

        /** Waits for the answer and returns the error, failing on a success. */
        public String awaitError() throws Exception {
            waitFor(() -> done);
            if (error == null) {
                throw new AssertionError("succeeded: " + value);
            }
            return error;
        }
    }
}
