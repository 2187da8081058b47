/*
 * Keeps a Socket.IO connection to a conference server on its own Looper thread and turns server
 * events into SocketClientObserver calls. connectToRoom reads the host and scheme from the token,
 * starts the thread, binds the listeners and connects. The connect listener then emits "login" on
 * the first connect, or "relogin" with the stored reconnection ticket after a reconnect. Tickets
 * are refreshed by a Timer that connect recreates and triggerDisconnected cancels, with timerLock
 * guarding it. reconnectAttempts and loggedIn are shared by the listeners to decide when to report
 * reconnecting, a final connect failure and a disconnect.
 */
package com.intel.webrtc.conference;

import android.os.Looper;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.intel.webrtc.base.RemoteCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.WoogeenException;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocketClient {
    private static final String TAG = "WooGeen-SocketClient";
    /**
     * Assigned on the socket thread in connectToRoom and nulled by disconnect(); sendMsg only
     * tests it for null, while login, relogin and refresh also require connected().
     */
    private Socket socketClient;
    /**
     * Written on the socket thread and read by disconnect(), which may run on another thread, so
     * it needs cross-thread visibility.
     */
    private volatile Looper socketLooper;
    /**
     * Sent unchanged as the "login" payload; its "token" field must be Base64 text of JSON holding
     * "host" and "secure".
     */
    private JSONObject loginInfo;
    /**
     * Used both as the Socket.IO retry limit and as the value of reconnectAttempts from which a
     * connect error is reported as final.
     */
    private final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * Counts "reconnecting" events since the last successful connect; connect and
     * triggerDisconnected reset it to 0, and drop raises it to the limit.
     */
    private int reconnectAttempts = 0;
    /**
     * Last ticket string from the server, sent as-is with "relogin"; it stays null until a login
     * reply carries one.
     */
    private String reconnectionTicket;
    /**
     * Null means no ticket refresh may be scheduled; connect creates it and triggerDisconnected
     * cancels and nulls it.
     */
    private Timer refreshTimer;
    /**
     * refreshTimer is touched from the socket thread and from the Timer's own thread, so every
     * read and write of it holds this lock.
     */
    private final Object timerLock = new Object();
    /**
     * Becomes true on a successful login reply; selects login versus relogin and whether failures
     * also run the disconnect path.
     */
    private boolean loggedIn = false;

    private SocketClientObserver scObs = null;

    interface SocketClientObserver {
        void onRoomConnected(User myself);

        void onRoomConnectFailed(String errMsg);

        void onRoomDisconnected();

        void onUserJoined(User user);

        void onUserLeft(User user);

        void onStreamAdded(RemoteStream stream);

        void onStreamRemoved(String streamId);

        void onStreamUpdated(String id, String event, String data);

        void onStreamError(String streamId, String errMsg);

        void onReconnecting();

        void onSignalingMessage(boolean isErizo, String from, String message);

        void onCustomMessage(String from, String message, boolean isBroadcast);
    }

    /**
     * Only stores the observer; nothing connects until connectToRoom.
     */
    SocketClient(ConferenceClient conferenceClient) {
        scObs = conferenceClient;
    }

    void connectToRoom(JSONObject loginInfo, final ConnectionOptions options) throws JSONException {

        this.loginInfo = loginInfo;

        // get() throws JSONException when "token" is absent, and the cast requires the value to be
        // a string.
        String token = new String(Base64.decode((String) loginInfo.get("token"), Base64.DEFAULT));
        JSONObject jsonToken = new JSONObject(token);

        String host = jsonToken.getString("host");
        final boolean isSecure = jsonToken.getBoolean("secure");
        final String url = (isSecure ? "https" : "http") + "://" + host;

        Thread socketThread = new Thread() {
            public void run() {
                // The socket thread gets a Looper so that Looper.loop() can keep it running after
                // connect() returns, until disconnect() quits it.
                Looper.prepare();
                socketLooper = Looper.myLooper();
                Log.d(TAG, "Socket thread is started.");
                IO.Options opt = new IO.Options();
                // forceNew makes Socket.IO build a new manager for this connection instead of
                // reusing a cached one for the same url.
                opt.forceNew = true;
                opt.reconnection = true;
                // Pairs with connectionErrorCallback, which treats an error as final once
                // reconnectAttempts reaches this same limit.
                opt.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
                opt.secure = isSecure;
                // The SSL context and hostname verifier replace the library defaults only when the
                // options supply them.
                if (options != null && options.getSslContext() != null) {
                    opt.sslContext = options.getSslContext();
                }
                if (options != null && options.getHostnameVerifier() != null) {
                    opt.hostnameVerifier = options.getHostnameVerifier();
                }
                try {
                    socketClient = IO.socket(url, opt);
                } catch (URISyntaxException e) {
                    scObs.onRoomConnectFailed(e.getMessage());
                    return;
                }
                // Listeners are bound before connect() so the first "connect" event cannot be
                // missed.
                bindCallbacks();
                socketClient.connect();
                // Blocks this thread until disconnect() quits socketLooper.
                Looper.loop();
            }
        };
        socketThread.start();
    }

    /**
     * "disconnect" is not bound here. disconnectedCallback runs only from disconnect(), so only a
     * client-initiated close reaches it.
     */
    private void bindCallbacks() {
        socketClient.on("add_stream", addStreamCallback)
                .on("remove_stream", removeStreamCallback)
                .on("update_stream", updateStreamCallback)
                .on("user_join", clientJoinCallback)
                .on("user_leave", clientLeaveCallback)
                .on("custom_message", messageCallback)
                .on("signaling_message_erizo", signalingMessageErizoCallback)
                .on("drop", dropCallback)
                .on("connection_failed", connectionFailedCallback)
                .on("connect_error", connectionErrorCallback)
                .on("connect", connectedCallback)
                .on("reconnecting", reconnectingCallback);
    }

    /**
     * Counts every attempt, but only the first attempt after a logged-in session calls
     * onReconnecting, so five attempts give one call and attempts before login give none.
     */
    private Emitter.Listener reconnectingCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event reconnecting");
            reconnectAttempts++;
            if (loggedIn && reconnectAttempts == 1) {
                scObs.onReconnecting();
            }
        }

    };

    /**
     * Not registered on the socket; disconnect() calls it directly with no arguments.
     */
    private Emitter.Listener disconnectedCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event disconnect");
            triggerDisconnected();
        }

    };

    /**
     * Errors are only logged until reconnectAttempts reaches the limit, for example after five
     * "reconnecting" events or after a drop. From then on each error reports onRoomConnectFailed,
     * followed by the disconnect path if logged in.
     */
    private Emitter.Listener connectionErrorCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            String errMsg = extractMsg(0, args);
            Log.v(TAG, "Socket event connection error: " + errMsg);
            if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                scObs.onRoomConnectFailed("Socket.IO connected failed: " + errMsg);
                if (loggedIn) {
                    triggerDisconnected();
                }
            }
        }

    };

    /**
     * Runs on the first connect and on each reconnect. It resets the attempt counter and replaces
     * the timer before logging in, so refresh tasks from the earlier connection are discarded.
     */
    private Emitter.Listener connectedCallback = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.v(TAG, "Socket event connect");
            reconnectAttempts = 0;
            // A cancelled java.util.Timer cannot schedule again, so a new one is made rather than
            // reusing the old one.
            synchronized (timerLock) {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                refreshTimer = new Timer();
            }
            if (!loggedIn) {
                login();
            } else {
                relogin();
            }
        }
    };

    /**
     * Reports a server-side failure of one stream by its "streamId"; the socket connection itself
     * is left as is.
     */
    private Emitter.Listener connectionFailedCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "connection_failed callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject arg = new JSONObject(extractMsg(0, args));
                String streamId = arg.getString("streamId");
                scObs.onStreamError(streamId, "Server reported error.");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * Makes no observer call and leaves the socket open. A later successful connect resets the
     * counter to 0 and undoes this.
     */
    private Emitter.Listener dropCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // Treat the next connection error as final.
            reconnectAttempts = MAX_RECONNECT_ATTEMPTS;
        }

    };

    /**
     * A message with "streamId" is passed with the flag true and that id as sender; otherwise
     * "peerId" is used with the flag false. If both are missing, or "mess" is missing, a
     * JSONException drops the message.
     */
    private Emitter.Listener signalingMessageErizoCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            JSONObject arg;
            try {
                if (args == null || args[0] == null) {
                    Log.e(TAG, "signaling_message_erizo callback replied with unexpected message.");
                    return;
                }
                arg = new JSONObject(extractMsg(0, args));
                String peerId;
                boolean publication = false;
                if (arg.has("streamId")) {
                    peerId = arg.getString("streamId");
                    publication = true;
                } else {
                    peerId = arg.getString("peerId");
                }
                String data = arg.getString("mess");

                scObs.onSignalingMessage(publication, peerId, data);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * Expects {"user": {...}}; if User cannot be built from it, the error is logged and onUserLeft
     * is not called.
     */
    private Emitter.Listener clientLeaveCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "client leave callback replied with unexpected message.");
                return;
            }

            try {
                JSONObject arg = new JSONObject(extractMsg(0, args));
                Log.d(TAG, "ClientLeave Receive event: " + arg.toString());
                JSONObject user = arg.getJSONObject("user");
                try {
                    User leftUser = new User(user);
                    scObs.onUserLeft(leftUser);
                } catch (WoogeenException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

    };

    /**
     * Same payload shape as user_leave; a JSON or User construction failure is logged and no
     * onUserJoined is sent.
     */
    private Emitter.Listener clientJoinCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "client join callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject arg = new JSONObject(extractMsg(0, args));
                Log.d(TAG, "ClientJoin Receive event: " + arg.toString());
                JSONObject user = arg.getJSONObject("user");
                User newJoinedUser = new User(user);
                scObs.onUserJoined(newJoinedUser);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (WoogeenException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * isBroadcast is true only when "to" equals "all"; a missing "from", "data" or "to" drops the
     * message.
     */
    private Emitter.Listener messageCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "message callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject arg = new JSONObject(extractMsg(0, args));
                Log.d(TAG, "Received custom message." + arg.toString());
                String from = arg.getString("from");
                String data = arg.getString("data");
                boolean isBroadcast = arg.getString("to").equals("all");
                scObs.onCustomMessage(from, data, isBroadcast);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Invalid payloads are only logged, never reported to the observer.
     */
    private Emitter.Listener addStreamCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "add stream callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject streamObj = new JSONObject(extractMsg(0, args));
                Log.d(TAG, "Receive addStream : " + streamObj.toString());
                // Checks that "id" is present before building, so a payload without it fails here
                // with JSONException.
                streamObj.getString("id");
                // buildRemoteStream returns null on malformed JSON, which is turned into a
                // WoogeenException and logged.
                RemoteStream remoteStream = buildRemoteStream(streamObj);
                if (remoteStream == null) {
                    throw new WoogeenException("received unknown stream");
                }
                scObs.onStreamAdded(remoteStream);
            } catch (JSONException | WoogeenException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Only "id" is read; the observer receives the stream id, not a stream object.
     */
    private Emitter.Listener removeStreamCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "remove stream callback replied with unexpected message.");
                return;
            }
            try {
                JSONObject arg = new JSONObject(extractMsg(0, args));
                Log.d(TAG, "Receive removeStream : " + arg.toString());
                String streamId = arg.getString("id");
                scObs.onStreamRemoved(streamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * "id", "event" and "data" are all required; if any is missing, the update is dropped.
     */
    private Emitter.Listener updateStreamCallback = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (args == null || args[0] == null) {
                Log.e(TAG, "update stream callback replied with unexpected message.");
                return;
            }
            Log.d(TAG, "Receive updateStream");
            try {
                JSONObject msg = new JSONObject(extractMsg(0, args));
                String id = msg.getString("id");
                String event = msg.getString("event");
                String data = msg.getString("data");
                scObs.onStreamUpdated(id, event, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * The ack carries the result first and the room info second. On success, streams are reported
     * first, then every user, then onRoomConnected with the user whose id equals "clientId", and
     * only then is the ticket refresh scheduled.
     */
    private void login() {
        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }
        socketClient.emit("login", loginInfo, new Ack() {

            @Override
            public void call(Object... args) {
                try {
                    if (args == null || args[0] == null) {
                        scObs.onRoomConnectFailed("connect callback replied with unexpected message.");
                        return;
                    }
                    String result = extractMsg(0, args);
                    if (result.equals("success")) {
                        loggedIn = true;
                        JSONObject loginInfo = new JSONObject(extractMsg(1, args));
                        JSONArray streams = loginInfo.getJSONArray("streams");
                        for (int i = 0; i < streams.length(); i++) {
                            JSONObject streamObj = streams.getJSONObject(i);
                            RemoteStream remoteStream = buildRemoteStream(streamObj);
                            // A malformed stream is left out, as add_stream leaves it out.
                            if (remoteStream != null) {
                                scObs.onStreamAdded(remoteStream);
                            }
                        }
                        String clientId = loginInfo.getString("clientId");
                        JSONArray users = loginInfo.getJSONArray("users");
                        User myself = null;
                        // Every user in the list, the local one included, is reported through
                        // onUserJoined.
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject object = users.getJSONObject(i);
                            User user = new User(object);
                            if (user.getId().equals(clientId)) {
                                myself = user;
                            }
                            scObs.onUserJoined(user);
                        }
                        // Streams and users have already been reported by this point, yet the join
                        // is reported as failed and no ticket refresh is scheduled.
                        if (myself == null) {
                            scObs.onRoomConnectFailed("Received message invalid. Failed to find myself information.");
                            return;
                        }
                        scObs.onRoomConnected(myself);
                        // The ticket is optional; without it no refresh runs and a later relogin
                        // sends whatever reconnectionTicket held before.
                        if (loginInfo.has("reconnectionTicket")) {
                            onReconnectionTicket(loginInfo.getString("reconnectionTicket"));
                        }
                    } else {
                        // The second ack argument carries the failure detail; extractMsg yields ""
                        // when it is absent.
                        result = extractMsg(1, args);
                        scObs.onRoomConnectFailed("Received unexpected data from server." + result);
                    }
                } catch (JSONException | WoogeenException e) {
                    scObs.onRoomConnectFailed("Received unexpected message from server while joining a conference.");
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends the stored ticket. On success, the reply's second argument is the new ticket, which
     * reschedules the refresh; on failure, the full disconnect path runs and the observer gets
     * onRoomDisconnected.
     */
    private void relogin() {
        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }
        socketClient.emit("relogin", reconnectionTicket, new Ack() {

            @Override
            public void call(Object... args) {
                // extractMsg returns "" for a missing argument, so an empty ack counts as failure.
                if (!extractMsg(0, args).equals("success")) {
                    Log.e(TAG, "Failed to relogin: " + extractMsg(1, args));
                    triggerDisconnected();
                } else {
                    onReconnectionTicket(extractMsg(1, args));
                }
            }

        });
    }

    /**
     * Runs on the Timer's thread. The lock is held only to check that the timer still exists, that
     * is, that no disconnect happened after scheduling.
     */
    private void refreshReconnectionTicket() {
        synchronized (timerLock) {
            if (refreshTimer == null) {
                return;
            }
        }
        if (!checkSocketClient()) {
            Log.e(TAG, "Socket is disconnected.");
            return;
        }
        socketClient.emit("refreshReconnectionTicket", new Ack() {

            @Override
            public void call(Object... args) {
                // On any failed reply the old ticket stays in place and no further refresh is
                // scheduled.
                if (args == null || !extractMsg(0, args).equals("success") || args.length < 2) {
                    Log.e(TAG, "refresh reconnection ticket failed.");
                    return;
                }
                Log.d(TAG, "succeed to refresh reconnection ticket");
                onReconnectionTicket(extractMsg(1, args));
            }

        });
    }

    /**
     * Stores the raw ticket for relogin, then decodes it as Base64 JSON to read "notAfter". The
     * refresh delay is the time left until then, or 300000 ms if it has passed. Example: now
     * 1000000 and notAfter 1060000 give 60000 ms, logged as 60s.
     */
    private void onReconnectionTicket(String ticketString) {
        try {
            reconnectionTicket = ticketString;
            String ticket = new String(Base64.decode(ticketString, Base64.DEFAULT));
            JSONObject ticketJson = new JSONObject(ticket);
            Time now = new Time();
            now.setToNow();
            long notAfter = ticketJson.getLong("notAfter");
            long delay = 300000L;
            // notAfter is compared with Time's epoch milliseconds, so the server value is treated
            // as milliseconds too.
            if (now.toMillis(false) < notAfter) {
                delay = notAfter - now.toMillis(false);
            }
            Log.d(TAG, "reconnection ticket will be refreshed in " + delay / 1000 + "s");
            synchronized (timerLock) {
                // A null timer means a disconnect happened since connect, so the ticket is kept
                // but no refresh is scheduled.
                if (refreshTimer == null) {
                    return;
                }
                refreshTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        refreshReconnectionTicket();
                    }

                }, delay);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the login state so the next connect does a full login rather than a relogin. Called
     * from disconnect(), a failed relogin, and a final connect error while logged in.
     */
    private void triggerDisconnected() {
        loggedIn = false;
        reconnectAttempts = 0;
        synchronized (timerLock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        scObs.onRoomDisconnected();
    }

    /**
     * Like every sendMsg overload, it throws only when the socket is null; unlike login, it does
     * not check connected() before emitting.
     */
    void sendMsg(String event, JSONObject msg) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    void sendMsg(String event, String msg) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    void sendMsg(String event, JSONObject msg, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    void sendMsg(String event, String msg, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    /**
     * Emits two payload arguments, the JSON and the type string, followed by the ack.
     */
    void sendMsg(String event, JSONObject msg, String type, Ack ack) throws WoogeenException {
        if (socketClient != null) {
            socketClient.emit(event, msg, type, ack);
        } else {
            throw new WoogeenException("Conference is disconnected.");
        }
    }

    /**
     * The observer gets onRoomDisconnected for this close before it returns, so a join may follow
     * at once. Nulling the socket makes later sendMsg calls throw.
     */
    void disconnect() {
        // socketClient is only non-null after the socket thread has set socketLooper, so quit()
        // here has a looper to stop, which ends that thread.
        if (socketClient != null) {
            Log.d(TAG, "SocketIOClient Disconnected.");
            socketClient.disconnect();
            socketClient = null;
            socketLooper.quit();
            disconnectedCallback.call();
        }
    }

    private boolean checkSocketClient() {
        return (socketClient != null && socketClient.connected());
    }

    /**
     * Returns "" for a negative index, null args, too few args or a null element, and otherwise
     * the element's toString(). For ["success", {...}], index 1 gives JSON text that callers parse
     * again.
     */
    private String extractMsg(int index, Object... args) {
        if (index < 0 || args == null || args.length < index + 1 || args[index] == null)
            return "";
        return args[index].toString();
    }

    /**
     * Returns null if any JSONException occurs. A plain true or false "video" value gives a camera
     * stream with that flag. An object gives a mixed stream when "device" is "mcu", a screen
     * stream for "screen", and a camera stream with video for any other device or none.
     */
    private RemoteStream buildRemoteStream(JSONObject streamObj) {
        RemoteStream remoteStream = null;
        try {
            String id = streamObj.getString("id");
            String sender = streamObj.getString("from");
            boolean audio = false;
            if (streamObj.has("audio")) {
                // Audio is false when the field is absent and true for any value other than the
                // string "false".
                audio = !streamObj.getString("audio").equals("false");
            }
            JSONObject attributes = null;
            // Attributes are skipped when absent, JSON null, or an empty string.
            if (streamObj.has("attributes")
                    && streamObj.get("attributes") != JSONObject.NULL
                    && !streamObj.getString("attributes").equals("")) {
                attributes = streamObj.getJSONObject("attributes");
            }
            if (streamObj.getString("video").equals("true") ||
                    streamObj.getString("video").equals("false")) {
                boolean video = streamObj.getBoolean("video");
                remoteStream = new RemoteCameraStream(id, sender, video, audio);
            } else {
                JSONObject videoInfo = streamObj.getJSONObject("video");
                if (!videoInfo.has("device")) {
                    remoteStream = new RemoteCameraStream(id, sender, true, audio);
                } else if (videoInfo.getString("device").equals("mcu")) {
                    String view = "";
                    if (streamObj.has("view")) {
                        view = streamObj.getString("view");
                    }
                    // A mixed stream is built from "view" rather than the sender, with "" when
                    // "view" is absent.
                    remoteStream = new RemoteMixedStream(id, view, true, audio);
                    JSONArray resolutions = videoInfo.getJSONArray("resolutions");
                    // The loop stops at the first null entry, and each entry must be an object
                    // with integer "height" and "width".
                    for (int i = 0; i < resolutions.length() && resolutions.get(i) != null; i++) {
                        JSONObject res = (JSONObject) resolutions.get(i);
                        ((RemoteMixedStream) remoteStream).addSupportedResolution(res.getInt("height"), res.getInt("width"));
                    }
                    String layout = videoInfo.getString("layout");
                    ((RemoteMixedStream) remoteStream).setCurrentRegions(layout);
                } else if (videoInfo.getString("device").equals("screen")) {
                    remoteStream = new RemoteScreenStream(id, sender, true, audio);
                } else {
                    remoteStream = new RemoteCameraStream(id, sender, true, audio);
                }
            }
            // When no attributes were found, a null map is passed.
            remoteStream.setAttributes(convertToStreamAttr(attributes));
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSON format from MCU");
            e.printStackTrace();
        }
        return remoteStream;
    }

    /**
     * A null object gives a null map. Each value is stored as its string form, and a key whose
     * getString fails is logged and left out.
     */
    private HashMap<String, String> convertToStreamAttr(JSONObject jsonObj) {
        HashMap<String, String> attr = null;
        if (jsonObj != null) {
            attr = new HashMap<>();
            Iterator<String> iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    attr.put(key, jsonObj.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return attr;
    }
}
