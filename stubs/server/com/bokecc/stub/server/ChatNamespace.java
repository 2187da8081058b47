/*
 * Stand-in for the chat/room socket.io server, which can't be had here: one namespace "/<roomid>"
 * per room, each client found by the "sessionid" of its URL. Room events carry one JSON text.
 */
package com.bokecc.stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.transport.NamespaceClient;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatNamespace {

    /** Events a client sends that go on, unchanged, to the rest of its room. */
    private static final String[] RELAYED = {
            "announcement", "room_timer", "start_rollcall", "rollcall_list", "answer_rollcall",
            "page_change", "animation_change", "draw", "switch_settings", "speak_context",
            "speak_lock", "start_vote", "stop_vote", "vote_result", "reply_vote",
            "warn_teacher_selfdown", "device_fail", "router", "room_user_count"};

    private final RoomState state;
    private final SocketIOServer server;
    private final ScheduledExecutorService timer;
    private final Map<UUID, RoomState.User> clients = new HashMap<>();

    ChatNamespace(RoomState state, SocketIOServer server, ScheduledExecutorService timer) {
        this.state = state;
        this.server = server;
        this.timer = timer;
    }

    /** Opens the namespace of a new room. */
    void addRoom(final RoomState.Room room) {
        SocketIONamespace namespace = server.addNamespace("/" + room.id);
        namespace.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                onJoin(room, client);
            }
        });
        namespace.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                onLeave(room, client);
            }
        });
        namespace.addEventListener("chat_message", Object.class, new Handler(room) {
            @Override
            void handle(RoomState.User user, SocketIOClient client, String data) throws JSONException {
                chat(room, user, "chat_message", data);
            }
        });
        namespace.addEventListener("media_chat", Object.class, new Handler(room) {
            @Override
            void handle(RoomState.User user, SocketIOClient client, String data) throws JSONException {
                chat(room, user, "media_chat", new JSONObject(data));
            }
        });
        namespace.addEventListener("switch_user_settings", Object.class, new Handler(room) {
            @Override
            void handle(RoomState.User user, SocketIOClient client, String data) throws JSONException {
                switchUserSetting(room, new JSONObject(data));
            }
        });
        namespace.addEventListener("kick_out", Object.class, new Handler(room) {
            @Override
            void handle(RoomState.User user, SocketIOClient client, String data) throws JSONException {
                kickOut(room, data);
            }
        });
        for (final String event : RELAYED) {
            namespace.addEventListener(event, Object.class, new Handler(room) {
                @Override
                void handle(RoomState.User user, SocketIOClient client, String data) throws JSONException {
                    relay(room, client, event, data);
                }
            });
        }
    }

    /** Runs an event of a known client of the room under the state lock, with its text. */
    private abstract class Handler implements DataListener<Object> {
        private final RoomState.Room room;

        Handler(RoomState.Room room) {
            this.room = room;
        }

        @Override
        public void onData(SocketIOClient client, Object data, AckRequest ack) {
            synchronized (state) {
                RoomState.User user = clients.get(client.getSessionId());
                if (user == null || user.room != room || data == null) {
                    return;
                }
                try {
                    handle(user, client, data instanceof String ? (String) data
                            : RoomState.json(data).toString());
                } catch (JSONException | RuntimeException e) {
                    System.err.println("chat stand-in: bad " + data + ": " + e);
                }
            }
        }

        abstract void handle(RoomState.User user, SocketIOClient client, String data)
                throws JSONException;
    }

    private void onJoin(final RoomState.Room room, SocketIOClient client) {
        synchronized (state) {
            RoomState.User user = state.sessions.get(
                    client.getHandshakeData().getSingleUrlParam("sessionid"));
            if (user == null || user.room != room) {
                client.disconnect();
                return;
            }
            clients.put(client.getSessionId(), user);
            user.online = true;
            user.socketId = client.getSessionId().toString();
            String platform = client.getHandshakeData().getSingleUrlParam("platform");
            user.platform = platform == null ? "" : platform;
            if (client.getRemoteAddress() instanceof InetSocketAddress) {
                user.ip = ((InetSocketAddress) client.getRemoteAddress()).getAddress().getHostAddress();
            }
            // The server answers the namespace connect only after this listener returns, and the
            // client hands events that came before that answer on with a wrong first argument.
            timer.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (state) {
                        sendRoomContext(room);
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    private void onLeave(RoomState.Room room, SocketIOClient client) {
        synchronized (state) {
            RoomState.User user = clients.remove(client.getSessionId());
            if (user == null || !user.socketId.equals(client.getSessionId().toString())) {
                return;
            }
            user.online = false;
            sendRoomContext(room);
        }
    }

    private void chat(RoomState.Room room, RoomState.User user, String event, Object msg)
            throws JSONException {
        if (!room.settings.getBoolean("allow_chat") || !user.settings.getBoolean("allow_chat")) {
            return;
        }
        JSONObject chat = new JSONObject();
        chat.put("userid", user.id);
        chat.put("username", user.name);
        chat.put("userrole", user.role);
        chat.put("msg", msg);
        chat.put("time", System.currentTimeMillis());
        send(room, event, chat.toString());
    }

    private void switchUserSetting(RoomState.Room room, JSONObject change) throws JSONException {
        String changed = change.getString("changed");
        RoomState.User target = room.userByAccountOrId(change.getString("userId"));
        if (target == null) {
            return;
        }
        if (changed.equals("reset")) {
            target.settings.put("allow_video", true);
            target.settings.put("allow_audio", true);
            target.settings.put("hand_up", false);
        } else if (target.settings.has(changed)) {
            target.settings.put(changed, change.getBoolean("value"));
        } else {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("changed", changed);
        result.put("userId", target.id);
        result.put("settings", target.settings);
        send(room, "switch_user_settings", result.toString());
    }

    private void kickOut(RoomState.Room room, String data) throws JSONException {
        final RoomState.User target = room.userByAccountOrId(new JSONObject(data).getString("userId"));
        if (target == null) {
            return;
        }
        send(room, "kick_out", data);
        for (SocketIOClient client : clientsOf(room)) {
            if (clients.get(client.getSessionId()) == target) {
                clients.remove(client.getSessionId());
                client.disconnect();
            }
        }
        target.online = false;
        state.sessions.values().removeIf(user -> user == target);
        sendRoomContext(room);
    }

    private void relay(RoomState.Room room, SocketIOClient from, String event, String data)
            throws JSONException {
        if (event.equals("page_change") || event.equals("animation_change") || event.equals("draw")) {
            keepHistory(room, event, new JSONObject(data));
        } else if (event.equals("switch_settings")) {
            JSONObject settings = new JSONObject(data).optJSONObject("settings");
            if (settings != null) {
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    room.settings.put(key, settings.get(key));
                }
            }
        }
        for (SocketIOClient client : clientsOf(room)) {
            if (!client.getSessionId().equals(from.getSessionId())
                    && clients.containsKey(client.getSessionId())) {
                client.sendEvent(event, data);
            }
        }
    }

    /** Keeps page turns, animation steps and strokes in the shape api/view/info answers. */
    private void keepHistory(RoomState.Room room, String event, JSONObject data) throws JSONException {
        JSONObject value = data.getJSONObject("value");
        long time = data.has("time") ? data.getLong("time")
                : (System.currentTimeMillis() - room.startTime) / 1000;
        if (event.equals("draw")) {
            room.draws.put(value.getJSONObject("data"));
        } else if (event.equals("page_change")) {
            JSONObject page = new JSONObject();
            page.put("docId", value.getString("docid"));
            page.put("encryptDocId", value.getString("docid"));
            page.put("fileName", value.optString("fileName"));
            page.put("pageNum", value.getInt("page"));
            page.put("docTotalPage", value.optInt("totalPage"));
            page.put("url", value.getString("url"));
            page.put("useSDK", value.optBoolean("useSDK"));
            page.put("time", time);
            room.pageChanges.put(page);
        } else {
            JSONObject step = new JSONObject();
            step.put("docId", value.getString("docid"));
            step.put("pageNum", value.getInt("page"));
            step.put("step", value.getInt("step"));
            step.put("time", time);
            room.animations.put(step);
        }
    }

    private List<SocketIOClient> clientsOf(RoomState.Room room) {
        SocketIONamespace namespace = server.getNamespace("/" + room.id);
        return namespace == null ? new ArrayList<SocketIOClient>()
                : new ArrayList<>(namespace.getAllClients());
    }

    /** Sends one event, as JSON text, to every chat client of the room. */
    void send(RoomState.Room room, String event, String data) {
        for (SocketIOClient client : clientsOf(room)) {
            if (clients.containsKey(client.getSessionId())) {
                client.sendEvent(event, data);
            }
        }
    }

    void sendRoomContext(RoomState.Room room) {
        try {
            send(room, "room_context", RoomState.roomContext(room).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Cuts the connection of every chat client of the room; they may connect again. */
    void drop(RoomState.Room room) {
        for (SocketIOClient client : clientsOf(room)) {
            ((NamespaceClient) client).getBaseClient().disconnect();
        }
    }
}
