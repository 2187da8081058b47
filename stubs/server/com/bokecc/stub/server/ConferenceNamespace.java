/*
 * Stand-in for the conference (MCU) socket.io server, which can't be had here: login with the
 * token of a room join, publish and subscribe answered through Sdp, the room's one mixed stream and
 * its layout, custom messages, external outputs and recorders, on the root namespace.
 */
package com.bokecc.stub.server;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.corundumstudio.socketio.transport.NamespaceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConferenceNamespace {

    /** How long a participant whose socket dropped waits for its relogin. */
    private static final long RELOGIN_GRACE_MS = 10000;

    private final RoomState state;
    private final ScheduledExecutorService timer;
    private final Map<UUID, RoomState.Participant> clients = new HashMap<>();

    ConferenceNamespace(RoomState state, SocketIOServer server, ScheduledExecutorService timer) {
        this.state = state;
        this.timer = timer;
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                synchronized (ConferenceNamespace.this.state) {
                    away(clients.remove(client.getSessionId()));
                }
            }
        });
        on(server, "login", false, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                login(client, args, ack);
            }
        });
        on(server, "relogin", false, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) {
                relogin(client, args, ack);
            }
        });
        on(server, "refreshReconnectionTicket", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) {
                ack.sendAckData("success", ConferenceNamespace.this.state.newTicket(p));
            }
        });
        on(server, "logout", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                clients.remove(client.getSessionId());
                leave(p);
                ack.sendAckData("success");
            }
        });
        on(server, "publish", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                publish(p, args, ack);
            }
        });
        on(server, "unpublish", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                RoomState.Stream stream = p.user.room.streams.get(text(args, 0));
                if (stream == null || stream.owner != p) {
                    error(ack, "unknown stream " + text(args, 0));
                    return;
                }
                removeStream(stream);
                ack.sendAckData("success");
            }
        });
        on(server, "subscribe", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                subscribe(p, args, ack);
            }
        });
        on(server, "unsubscribe", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) {
                p.subscriptions.remove(text(args, 0));
            }
        });
        on(server, "signaling_message", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                signaling(p, arg(args, 0));
            }
        });
        on(server, "customMessage", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                customMessage(p, arg(args, 0), ack);
            }
        });
        on(server, "getRegion", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                JSONObject msg = arg(args, 0);
                int index = mixIndex(p.user.room, msg, msg.getString("id"), ack);
                if (index >= 0) {
                    ack.sendAckData("success",
                            plain(new JSONObject().put("region", String.valueOf(index + 1))));
                }
            }
        });
        on(server, "setRegion", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                setRegion(p.user.room, arg(args, 0), ack);
            }
        });
        on(server, "mix", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                mix(p.user.room, arg(args, 0), true, ack);
            }
        });
        on(server, "unmix", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                mix(p.user.room, arg(args, 0), false, ack);
            }
        });
        on(server, "addExternalOutput", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                externalOutput(p.user.room, arg(args, 0), "add", ack);
            }
        });
        on(server, "updateExternalOutput", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                externalOutput(p.user.room, arg(args, 0), "update", ack);
            }
        });
        on(server, "removeExternalOutput", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                externalOutput(p.user.room, arg(args, 0), "remove", ack);
            }
        });
        on(server, "startRecorder", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                startRecorder(p.user.room, arg(args, 0), ack);
            }
        });
        on(server, "stopRecorder", true, new Event() {
            @Override
            void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                        AckRequest ack) throws JSONException {
                String recorderId = arg(args, 0).optString("recorderId");
                JSONObject recorder = p.user.room.recorders.remove(recorderId);
                if (recorder == null) {
                    error(ack, "unknown recorder " + recorderId);
                    return;
                }
                ack.sendAckData("success", plain(recorder));
            }
        });
    }

    /** One event of the root namespace, run under the state lock. */
    private abstract static class Event {
        abstract void handle(SocketIOClient client, RoomState.Participant p, MultiTypeArgs args,
                             AckRequest ack) throws JSONException;
    }

    private void on(SocketIOServer server, final String name, final boolean loggedIn,
                    final Event event) {
        server.addMultiTypeEventListener(name, new MultiTypeEventListener() {
            @Override
            public void onData(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
                synchronized (state) {
                    RoomState.Participant p = clients.get(client.getSessionId());
                    if (loggedIn && p == null) {
                        error(ack, "not logged in");
                        return;
                    }
                    try {
                        event.handle(client, p, args, ack);
                    } catch (JSONException | RuntimeException e) {
                        error(ack, "bad arguments of " + name + ": " + e.getMessage());
                    }
                }
            }
        }, Object.class, Object.class, Object.class);
    }

    private static String text(MultiTypeArgs args, int index) {
        Object value = args.size() > index ? args.get(index) : null;
        return value == null ? "" : value.toString();
    }

    private static JSONObject arg(MultiTypeArgs args, int index) throws JSONException {
        JSONObject json = RoomState.json(args.size() > index ? args.get(index) : null);
        if (json == null) {
            throw new JSONException("argument " + index + " is not an object");
        }
        return json;
    }

    private static Object plain(Object json) throws JSONException {
        return RoomState.plain(json);
    }

    private static void error(AckRequest ack, String message) {
        ack.sendAckData("error", message);
    }

    private static void emit(RoomState.Participant p, String event, JSONObject data)
            throws JSONException {
        if (p.client != null) {
            p.client.sendEvent(event, plain(data));
        }
    }

    private static void emitAll(RoomState.Room room, RoomState.Participant except, String event,
                                JSONObject data) throws JSONException {
        for (RoomState.Participant p : room.participants) {
            if (p != except) {
                emit(p, event, data);
            }
        }
    }

    private static JSONObject userJson(RoomState.Participant p) throws JSONException {
        JSONObject permissions = new JSONObject();
        permissions.put("publish", true);
        permissions.put("subscribe", true);
        permissions.put("record", p.user.role.equals("presenter"));
        JSONObject user = new JSONObject();
        user.put("id", p.id);
        user.put("name", p.user.name);
        user.put("role", p.user.role);
        user.put("permissions", permissions);
        return user;
    }

    private static JSONObject streamJson(RoomState.Stream stream) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", stream.id);
        json.put("from", stream.owner.id);
        json.put("audio", stream.audio);
        json.put("video", stream.video);
        json.put("attributes", stream.attributes == null ? JSONObject.NULL : stream.attributes);
        return json;
    }

    private static JSONArray layout(RoomState.Room room) throws JSONException {
        JSONArray regions = new JSONArray();
        int columns = (int) Math.ceil(Math.sqrt(room.mixed.size()));
        for (int i = 0; i < room.mixed.size(); i++) {
            JSONObject region = new JSONObject();
            region.put("id", i + 1);
            region.put("streamID", room.mixed.get(i));
            region.put("left", (double) (i % columns) / columns);
            region.put("top", (double) (i / columns) / columns);
            region.put("relativeSize", 1.0 / columns);
            regions.put(region);
        }
        return regions;
    }

    private static JSONObject mixJson(RoomState.Room room) throws JSONException {
        JSONArray resolutions = new JSONArray();
        resolutions.put(new JSONObject().put("width", 640).put("height", 480));
        resolutions.put(new JSONObject().put("width", 1280).put("height", 720));
        JSONObject video = new JSONObject();
        video.put("device", "mcu");
        video.put("resolutions", resolutions);
        video.put("layout", layout(room));
        JSONObject json = new JSONObject();
        json.put("id", room.mixId);
        json.put("from", "");
        json.put("view", "common");
        json.put("audio", true);
        json.put("video", video);
        json.put("attributes", JSONObject.NULL);
        return json;
    }

    private void login(SocketIOClient client, MultiTypeArgs args, AckRequest ack)
            throws JSONException {
        RoomState.User user = state.userOfToken(arg(args, 0).optString("token"));
        if (user == null) {
            error(ack, "invalid token");
            return;
        }
        RoomState.Room room = user.room;
        RoomState.Participant p = new RoomState.Participant(user, client);
        clients.put(client.getSessionId(), p);
        room.participants.add(p);
        JSONArray users = new JSONArray();
        for (RoomState.Participant other : room.participants) {
            users.put(userJson(other));
        }
        JSONArray streams = new JSONArray();
        streams.put(mixJson(room));
        for (RoomState.Stream stream : room.streams.values()) {
            if (stream.ready) {
                streams.put(streamJson(stream));
            }
        }
        JSONObject info = new JSONObject();
        info.put("clientId", p.id);
        info.put("users", users);
        info.put("streams", streams);
        info.put("reconnectionTicket", state.newTicket(p));
        ack.sendAckData("success", plain(info));
        emitAll(room, p, "user_join", new JSONObject().put("user", userJson(p)));
    }

    private void relogin(SocketIOClient client, MultiTypeArgs args, AckRequest ack) {
        RoomState.Participant p = state.participantOfTicket(text(args, 0));
        if (p == null) {
            error(ack, "invalid reconnection ticket");
            return;
        }
        if (p.client != null) {
            clients.remove(p.client.getSessionId());
        }
        p.client = client;
        clients.put(client.getSessionId(), p);
        ack.sendAckData("success", state.newTicket(p));
    }

    /** The socket of p dropped: it leaves the room unless it logs in again in time. */
    private void away(final RoomState.Participant p) {
        if (p == null) {
            return;
        }
        p.client = null;
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    if (p.client == null && !p.gone) {
                        try {
                            leave(p);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }, RELOGIN_GRACE_MS, TimeUnit.MILLISECONDS);
    }

    private void leave(RoomState.Participant p) throws JSONException {
        RoomState.Room room = p.user.room;
        for (RoomState.Stream stream : new ArrayList<>(room.streams.values())) {
            if (stream.owner == p) {
                removeStream(stream);
            }
        }
        p.gone = true;
        state.tickets.remove(p.ticketId);
        room.participants.remove(p);
        emitAll(room, p, "user_leave", new JSONObject().put("user", userJson(p)));
    }

    private void publish(RoomState.Participant p, MultiTypeArgs args, AckRequest ack)
            throws JSONException {
        JSONObject options = arg(args, 0);
        String kind = options.optString("state");
        String url = text(args, 1);
        Object video = options.opt("video");
        if (video == null || video == JSONObject.NULL) {
            video = false;
        }
        boolean audio = options.optBoolean("audio");
        if (!kind.equals("erizo") && !(kind.equals("url") && !url.isEmpty())) {
            error(ack, "unknown publish state " + kind);
            return;
        }
        if (!audio && Boolean.FALSE.equals(video)) {
            error(ack, "nothing to publish");
            return;
        }
        RoomState.Stream stream = new RoomState.Stream(p, audio, video,
                options.optJSONObject("attributes"), kind.equals("url") ? url : null);
        p.user.room.streams.put(stream.id, stream);
        ack.sendAckData("success", stream.id);
        if (stream.url != null) {
            ready(stream);
        }
    }

    private void ready(RoomState.Stream stream) throws JSONException {
        stream.ready = true;
        emitAll(stream.owner.user.room, null, "add_stream", streamJson(stream));
    }

    private void removeStream(RoomState.Stream stream) throws JSONException {
        RoomState.Room room = stream.owner.user.room;
        room.streams.remove(stream.id);
        if (room.mixed.remove(stream.id)) {
            layoutChanged(room);
        }
        for (RoomState.Participant p : room.participants) {
            p.subscriptions.remove(stream.id);
        }
        if (stream.ready) {
            emitAll(room, null, "remove_stream", new JSONObject().put("id", stream.id));
        }
    }

    private void subscribe(RoomState.Participant p, MultiTypeArgs args, AckRequest ack)
            throws JSONException {
        JSONObject options = arg(args, 0);
        String streamId = options.getString("streamId");
        RoomState.Room room = p.user.room;
        RoomState.Stream stream = room.streams.get(streamId);
        if (!streamId.equals(room.mixId) && (stream == null || !stream.ready)) {
            error(ack, "unknown stream " + streamId);
            return;
        }
        JSONObject video = options.optJSONObject("video");
        if (video != null && video.has("resolution")) {
            JSONObject wanted = video.getJSONObject("resolution");
            JSONArray resolutions = mixJson(room).getJSONObject("video").getJSONArray("resolutions");
            boolean found = false;
            for (int i = 0; streamId.equals(room.mixId) && i < resolutions.length(); i++) {
                JSONObject resolution = resolutions.getJSONObject(i);
                found |= resolution.getInt("width") == wanted.getInt("width")
                        && resolution.getInt("height") == wanted.getInt("height");
            }
            if (!found) {
                error(ack, "resolution not supported");
                return;
            }
        }
        if (!options.optBoolean("audio") && video == null) {
            error(ack, "nothing to subscribe");
            return;
        }
        p.subscriptions.put(streamId, options);
        ack.sendAckData("success", streamId);
    }

    private void signaling(RoomState.Participant p, JSONObject message) throws JSONException {
        String streamId = message.getString("streamId");
        JSONObject msg = message.getJSONObject("msg");
        if (!msg.getString("type").equals("offer")) {
            return;
        }
        String offer = msg.getString("sdp");
        boolean sends = Sdp.sends(offer);
        RoomState.Stream stream = p.user.room.streams.get(streamId);
        JSONObject reply = new JSONObject();
        if (sends && stream != null && stream.owner == p && stream.url == null) {
            reply.put("streamId", streamId);
        } else if (!sends && p.subscriptions.containsKey(streamId)) {
            reply.put("peerId", streamId);
        } else {
            emit(p, "connection_failed", new JSONObject().put("streamId", streamId));
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("type", "answer");
        answer.put("sdp", Sdp.answer(offer, streamId));
        reply.put("mess", answer);
        emit(p, "signaling_message_erizo", reply);
        if (sends && !stream.ready) {
            ready(stream);
        }
    }

    private void customMessage(RoomState.Participant p, JSONObject message, AckRequest ack)
            throws JSONException {
        RoomState.Room room = p.user.room;
        String type = message.getString("type");
        if (type.equals("data")) {
            String receiver = message.getString("receiver");
            JSONObject data = new JSONObject();
            data.put("from", p.id);
            data.put("to", receiver);
            data.put("data", message.get("data"));
            boolean sent = false;
            for (RoomState.Participant other : room.participants) {
                if (other != p && (receiver.equals("all") || receiver.equals(other.id))) {
                    emit(other, "custom_message", data);
                    sent = true;
                }
            }
            if (!sent && !receiver.equals("all")) {
                error(ack, "unknown receiver " + receiver);
                return;
            }
            ack.sendAckData("success");
        } else if (type.equals("control")) {
            JSONObject payload = message.getJSONObject("payload");
            String streamId = payload.getString("streamId");
            String action = payload.getString("action");
            String[] parts = action.split("-");
            RoomState.Stream stream = room.streams.get(streamId);
            for (RoomState.Stream s : room.streams.values()) {
                if (streamId.equals(s.url)) {
                    stream = s;
                }
            }
            boolean known = parts.length == 3 && (parts[1].equals("out")
                    ? stream != null && stream.owner == p
                    : parts[1].equals("in") && p.subscriptions.containsKey(streamId));
            if (!known || !(parts[0].equals("audio") || parts[0].equals("video"))
                    || !(parts[2].equals("on") || parts[2].equals("off"))) {
                error(ack, "unknown stream or action: " + streamId + " " + action);
                return;
            }
            if (stream != null && parts[2].equals("off")) {
                stream.paused.add(parts[0] + "-" + parts[1]);
            } else if (stream != null) {
                stream.paused.remove(parts[0] + "-" + parts[1]);
            }
            ack.sendAckData("success");
        } else {
            error(ack, "unknown message type " + type);
        }
    }

    /** Index of streamId in the layout, after checking the named mixed stream; -1 after an error. */
    private int mixIndex(RoomState.Room room, JSONObject msg, String streamId, AckRequest ack) {
        if (msg.has("mixStreamId") && !room.mixId.equals(msg.optString("mixStreamId"))) {
            error(ack, "unknown mixed stream " + msg.optString("mixStreamId"));
            return -1;
        }
        int index = room.mixed.indexOf(streamId);
        if (index < 0) {
            error(ack, "stream " + streamId + " is not in the mixed stream");
        }
        return index;
    }

    private void setRegion(RoomState.Room room, JSONObject msg, AckRequest ack) throws JSONException {
        String streamId = msg.getString("id");
        int index = mixIndex(room, msg, streamId, ack);
        if (index < 0) {
            return;
        }
        int region;
        try {
            region = Integer.parseInt(msg.getString("region")) - 1;
        } catch (NumberFormatException e) {
            region = -1;
        }
        if (region < 0 || region >= room.mixed.size()) {
            error(ack, "unknown region " + msg.getString("region"));
            return;
        }
        Collections.swap(room.mixed, index, region);
        if (index != region) {
            layoutChanged(room);
        }
        ack.sendAckData("success");
    }

    private void mix(RoomState.Room room, JSONObject msg, boolean add, AckRequest ack)
            throws JSONException {
        String streamId = msg.getString("streamId");
        JSONArray mixStreams = msg.getJSONArray("mixStreams");
        for (int i = 0; i < mixStreams.length(); i++) {
            if (!room.mixId.equals(mixStreams.getString(i))) {
                error(ack, "unknown mixed stream " + mixStreams.getString(i));
                return;
            }
        }
        RoomState.Stream stream = room.streams.get(streamId);
        if (stream == null || !stream.ready) {
            error(ack, "unknown stream " + streamId);
            return;
        }
        if (add == room.mixed.contains(streamId)) {
            error(ack, "stream " + streamId + (add ? " is already mixed" : " is not mixed"));
            return;
        }
        if (add) {
            room.mixed.add(streamId);
        } else {
            room.mixed.remove(streamId);
        }
        layoutChanged(room);
        ack.sendAckData("success");
    }

    private void layoutChanged(RoomState.Room room) throws JSONException {
        JSONObject update = new JSONObject();
        update.put("id", room.mixId);
        update.put("event", "VideoLayoutChanged");
        update.put("data", layout(room));
        emitAll(room, null, "update_stream", update);
    }

    private void externalOutput(RoomState.Room room, JSONObject options, String action,
                                AckRequest ack) throws JSONException {
        String url = options.getString("url");
        if (url.isEmpty()) {
            error(ack, "no url");
            return;
        }
        if (options.has("streamId") && !room.mixId.equals(options.getString("streamId"))
                && !room.streams.containsKey(options.getString("streamId"))) {
            error(ack, "unknown stream " + options.getString("streamId"));
            return;
        }
        boolean known = room.outputs.containsKey(url);
        if (known == action.equals("add")) {
            error(ack, "external output " + url + (known ? " exists already" : " is unknown"));
            return;
        }
        if (action.equals("remove")) {
            room.outputs.remove(url);
        } else {
            room.outputs.put(url, options);
        }
        ack.sendAckData("success", plain(new JSONObject().put("url", url)));
    }

    private void startRecorder(RoomState.Room room, JSONObject options, AckRequest ack)
            throws JSONException {
        String recorderId = options.optString("recorderId");
        if (!recorderId.isEmpty() && !room.recorders.containsKey(recorderId)) {
            error(ack, "unknown recorder " + recorderId);
            return;
        }
        for (String key : new String[] {"audioStreamId", "videoStreamId"}) {
            String streamId = options.optString(key, room.mixId);
            if (!streamId.equals(room.mixId) && !room.streams.containsKey(streamId)) {
                error(ack, "unknown stream " + streamId);
                return;
            }
        }
        if (recorderId.isEmpty()) {
            recorderId = RoomState.newId(12);
        }
        JSONObject recorder = new JSONObject();
        recorder.put("recorderId", recorderId);
        recorder.put("path", "/recordings/" + room.id + "/" + recorderId + ".mkv");
        room.recorders.put(recorderId, recorder);
        ack.sendAckData("success", plain(recorder));
    }

    /** Cuts the conference connection of every participant of the room; they may log in again. */
    void drop(RoomState.Room room) {
        for (RoomState.Participant p : new ArrayList<>(room.participants)) {
            if (p.client != null) {
                ((NamespaceClient) p.client).getBaseClient().disconnect();
            }
        }
    }
}
