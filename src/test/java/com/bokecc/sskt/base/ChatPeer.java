package com.bokecc.sskt.base;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: a second user of the room on the chat socket, as another app would be there (an
 * io.socket client), keeping every event it receives.
 */
final class ChatPeer {
    private static final String[] EVENTS = {"room_context", "chat_message", "draw", "kick_out",
            "warn_teacher_selfdown", "switch_user_settings"};

    final String account = "p-" + UUID.randomUUID().toString().substring(0, 8);
    final List<String[]> events = new CopyOnWriteArrayList<>();
    private final Socket socket;
    /** The server's id of this user, learnt from the first room context. */
    String id;

    ChatPeer(Classroom room, int role) throws Exception {
        String sid = room.server.openSession(room.roomId, account, role, account);
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        socket = IO.socket(room.server.socketUrl() + "/" + room.roomId + "?sessionid=" + sid, options);
        for (final String event : EVENTS) {
            socket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    events.add(new String[]{event, String.valueOf(args[0])});
                }
            });
        }
        socket.connect();
        Classroom.waitFor(() -> (id = userId(account)) != null);
    }

    /** The texts of one event received so far, in order. */
    List<String> received(String event) {
        List<String> texts = new ArrayList<>();
        for (String[] e : events) {
            if (e[0].equals(event)) {
                texts.add(e[1]);
            }
        }
        return texts;
    }

    /** The id of an online user with this name in the latest room context, or null. */
    String userId(String name) throws Exception {
        List<String> contexts = received("room_context");
        if (contexts.isEmpty()) {
            return null;
        }
        JSONArray users = new JSONObject(contexts.get(contexts.size() - 1)).getJSONArray("onlineUsers");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("name").equals(name)) {
                return users.getJSONObject(i).getString("id");
            }
        }
        return null;
    }

    void emit(String event, Object data) {
        socket.emit(event, data.toString());
    }

    void close() {
        socket.off();
        socket.disconnect();
    }
}
