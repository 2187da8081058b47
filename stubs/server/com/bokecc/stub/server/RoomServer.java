/*
 * Stand-in for the room HTTP API, the chat server and the conference server, which can't be had
 * here: one process-local server on loopback. HTTP (form POSTs, answers in the room API's
 * envelope) on one port, socket.io (conference on "/", chat on "/<roomid>") on another, all of
 * them over one RoomState.
 */
package com.bokecc.stub.server;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomServer {

    private static final List<String> PATHS = Arrays.asList("api/room/auth", "api/dispatch",
            "api/room/join", "api/atlas/token/create", "api/atlas/token/get", "api/live/stat",
            "api/live/start", "api/live/stop", "api/atlas/stream/added", "api/atlas/stream/remove",
            "api/atlas/stream/subscribe", "api/atlas/stream/unsubscribe", "api/atlas/stream/break",
            "api/view/info");

    private final RoomState state = new RoomState();
    private final HttpServer http;
    private final SocketIOServer socketServer;
    private final int socketPort;
    private final ChatNamespace chat;
    private final ConferenceNamespace conference;
    private final ScheduledExecutorService timer;

    private RoomServer() throws IOException {
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "room-server-timer");
                thread.setDaemon(true);
                return thread;
            }
        });
        try (ServerSocket probe = new ServerSocket(0)) {
            socketPort = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        config.setAckMode(AckMode.MANUAL);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        socketServer = new SocketIOServer(config);
        chat = new ChatNamespace(state, socketServer, timer);
        conference = new ConferenceNamespace(state, socketServer, timer);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts the HTTP API and the socket.io server on free loopback ports. */
    public static RoomServer start() throws IOException {
        RoomServer server = new RoomServer();
        server.socketServer.start();
        server.http.start();
        return server;
    }

    /** Stops both servers and their threads. */
    public void stop() {
        http.stop(0);
        socketServer.stop();
        timer.shutdownNow();
    }

    /** The base URL of the room HTTP API, for the easyokhttp.baseUrl property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The socket.io URL of the chat and conference server. */
    public String socketUrl() {
        return "http://127.0.0.1:" + socketPort;
    }

    /** Opens a room with this name and password (null: none); returns its generated id. */
    public String createRoom(String name, String password) {
        synchronized (state) {
            RoomState.Room room = state.addRoom(name, password);
            chat.addRoom(room);
            return room.id;
        }
    }

    /**
     * Opens a session for an account of the room without its password, as api/room/auth would;
     * returns the session id (for api/room/join and the chat URL's sessionid).
     */
    public String openSession(String roomId, String account, int role, String name) {
        synchronized (state) {
            RoomState.Room room = room(roomId);
            return state.auth(room, account, role, name, room.password).sessionId;
        }
    }

    /** Sends one server-side event with its JSON text to every chat client of the room. */
    public void sendToRoom(String roomId, String event, String data) {
        synchronized (state) {
            chat.send(room(roomId), event, data);
        }
    }

    /** Changes one room setting and tells the room with switch_settings. */
    public void changeRoomSetting(String roomId, String key, Object value) {
        synchronized (state) {
            RoomState.Room room = room(roomId);
            try {
                room.settings.put(key, value);
                JSONObject change = new JSONObject();
                change.put("changed", new JSONArray().put(key));
                change.put("settings", room.settings);
                chat.send(room, "switch_settings", change.toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Cuts every chat connection of the room, as a network drop would; clients may reconnect. */
    public void dropChatSockets(String roomId) {
        synchronized (state) {
            chat.drop(room(roomId));
        }
    }

    /** Cuts every conference connection of the room; clients may log in again with their ticket. */
    public void dropConferenceSockets(String roomId) {
        synchronized (state) {
            conference.drop(room(roomId));
        }
    }

    private RoomState.Room room(String roomId) {
        RoomState.Room room = state.room(roomId);
        if (room == null) {
            throw new IllegalArgumentException("unknown room " + roomId);
        }
        return room;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            Map<String, String> params = form(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath().substring(1);
            synchronized (state) {
                body = answer(path, params);
            }
            if (body == null) {
                status = 404;
                body = fail("no such path: " + path);
            }
        } catch (JSONException | RuntimeException e) {
            body = fail("bad request: " + e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String fail(String message) {
        try {
            return new JSONObject().put("result", "FAIL").put("errorMsg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "OK");
    }

    /** The answer to one API path, or null when there is no such path. */
    private String answer(String path, Map<String, String> p) throws JSONException {
        if (!PATHS.contains(path)) {
            return null;
        }
        if (path.equals("api/view/info")) {
            return viewInfo(p);
        }
        if (path.equals("api/room/join")) {
            return join(p);
        }
        RoomState.Room room = state.room(p.get("roomid"));
        if (room == null) {
            return fail("unknown room " + p.get("roomid"));
        }
        switch (path) {
            case "api/room/auth":
                return auth(room, p);
            case "api/dispatch": {
                JSONObject area = new JSONObject();
                area.put("area_code", "loopback");
                area.put("api", baseUrl());
                area.put("chat", socketUrl());
                JSONObject data = new JSONObject();
                data.put("roomid", room.id);
                data.put("userid", p.get("userid"));
                data.put("areas", new JSONArray().put(area));
                return ok().put("data", data).toString();
            }
            case "api/live/stat":
                return ok().put("started", room.live).put("startTime", room.startTime).toString();
            default:
                break;
        }
        RoomState.User user = p.containsKey("userid") ? room.userByAccountOrId(p.get("userid")) : null;
        if (user == null) {
            return fail("unknown user " + p.get("userid"));
        }
        switch (path) {
            case "api/atlas/token/create":
                if (p.get("region") == null) {
                    return fail("no region");
                }
                return ok().put("token", state.newToken(user, socketPort)).toString();
            case "api/atlas/token/get":
                return ok().put("token", state.newToken(user, socketPort)).toString();
            case "api/live/start":
                if (!room.live) {
                    room.live = true;
                    room.startTime = System.currentTimeMillis();
                    chat.send(room, "publish_stream", new JSONObject().put("roomId", room.id)
                            .put("startTime", room.startTime).toString());
                }
                return ok().put("startTime", room.startTime).toString();
            case "api/live/stop":
                if (room.live) {
                    room.live = false;
                    chat.send(room, "end_stream", new JSONObject().put("roomId", room.id).toString());
                }
                return ok().toString();
            case "api/atlas/stream/break":
                speaking(room, user, "");
                return ok().toString();
            default:
                break;
        }
        String streamId = p.get("streamid");
        if (streamId == null) {
            return fail("no streamid");
        }
        switch (path) {
            case "api/atlas/stream/added":
                if (!room.streams.containsKey(streamId)) {
                    return fail("unknown stream " + streamId);
                }
                speaking(room, user, streamId);
                return ok().toString();
            case "api/atlas/stream/remove":
                if (user.streamId.equals(streamId)) {
                    speaking(room, user, "");
                }
                return ok().toString();
            case "api/atlas/stream/subscribe":
                if (!room.streams.containsKey(streamId) && !room.mixId.equals(streamId)) {
                    return fail("unknown stream " + streamId);
                }
                user.subscribed.add(streamId);
                return ok().toString();
            default:
                user.subscribed.remove(streamId);
                return ok().toString();
        }
    }

    /** Puts the user on (a stream id) or off ("") the speakers' list and tells the room. */
    private void speaking(RoomState.Room room, RoomState.User user, String streamId) {
        user.streamId = streamId;
        user.status = streamId.isEmpty() ? 0 : 3;
        user.publishTime = streamId.isEmpty() ? "" : String.valueOf(System.currentTimeMillis());
        chat.sendRoomContext(room);
    }

    private String auth(RoomState.Room room, Map<String, String> p) throws JSONException {
        int role;
        try {
            role = Integer.parseInt(p.get("role"));
        } catch (NumberFormatException e) {
            role = -1;
        }
        if (p.get("userid") == null || role < 0 || role >= RoomState.ROLES.length) {
            return fail("bad userid or role");
        }
        RoomState.User user = state.auth(room, p.get("userid"), role, p.get("name"), p.get("password"));
        if (user == null) {
            return fail("wrong password");
        }
        JSONObject data = new JSONObject();
        data.put("sessionid", user.sessionId);
        data.put("roomid", room.id);
        data.put("userid", user.account);
        data.put("role", user.role);
        return ok().put("data", data).toString();
    }

    private String join(Map<String, String> p) throws JSONException {
        RoomState.User user = state.sessions.get(p.get("sessionid"));
        if (user == null || !user.account.equals(p.get("userid"))) {
            return fail("unknown session " + p.get("sessionid") + " of user " + p.get("userid"));
        }
        RoomState.Room room = user.room;
        JSONObject s = room.settings;
        JSONObject live = new JSONObject();
        live.put("atlas_token", state.newToken(user, socketPort));
        live.put("status", room.live ? 1 : 0);
        live.put("startTime", String.valueOf(room.startTime));
        live.put("area_code", p.containsKey("isp") ? p.get("isp") : "");
        JSONObject me = new JSONObject();
        me.put("name", user.name);
        me.put("id", user.id);
        me.put("role", user.role);
        me.put("sessionid", user.sessionId);
        me.put("roomid", room.id);
        boolean presenter = user.role.equals("presenter");
        JSONObject media = new JSONObject();
        media.put("audio", new JSONObject().put("allow", s.getBoolean("allow_audio")));
        if (s.getInt("video_mode") != 2) {
            media.put("video", new JSONObject().put("bitrate",
                    s.getInt(presenter ? "publisher_bitrate" : "talker_bitrate")));
        }
        JSONObject data = new JSONObject();
        data.put("chart_server", new JSONArray().put(socketUrl()));
        data.put("doc_server", new JSONArray());
        data.put("show_exit", 1);
        data.put("allow_audio", s.getBoolean("allow_audio"));
        data.put("live", live);
        data.put("user", me);
        data.put("video_zoom", s.getString("video_zoom"));
        data.put("talker_bitrate", s.getInt("talker_bitrate"));
        data.put("publisher_bitrate", s.getInt("publisher_bitrate"));
        data.put("name", room.name);
        data.put("desc", "");
        data.put("video_mode", s.getInt("video_mode"));
        data.put("max_streams", s.getInt("max_streams"));
        data.put("max_users", s.getInt("max_users"));
        data.put("is_follow", s.getString("is_follow"));
        data.put("allow_chat", s.getBoolean("allow_chat"));
        data.put("class_type", s.getInt("classtype"));
        data.put("template", s.getInt("templatetype"));
        data.put("media", media);
        return ok().put("data", data).toString();
    }

    private String viewInfo(Map<String, String> p) throws JSONException {
        RoomState.User user = state.sessions.get(p.get("key"));
        JSONObject answer = new JSONObject();
        if (user == null || !user.room.id.equals(p.get("roomid"))
                || !(user.account.equals(p.get("userid")) || user.id.equals(p.get("userid")))) {
            return answer.put("success", false).put("msg", "unknown session for this room and user")
                    .toString();
        }
        JSONObject meta = new JSONObject();
        meta.put("pageChange", user.room.pageChanges);
        meta.put("animation", user.room.animations);
        meta.put("draw", user.room.draws);
        return answer.put("success", true).put("msg", "")
                .put("datas", new JSONObject().put("meta", meta)).toString();
    }
}
