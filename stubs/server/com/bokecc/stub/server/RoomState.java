/*
 * Stand-in for the state behind the room HTTP API, the chat server and the conference server,
 * which can't be had here: rooms, sessions, users, streams, settings and document history, shared
 * by the three stand-ins. Callers hold the RoomState lock while they read or change it.
 */
package com.bokecc.stub.server;

import com.corundumstudio.socketio.SocketIOClient;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomState {

    static final String[] ROLES = {"presenter", "talker", "auditor", "inspector"};

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<String, Participant> tickets = new HashMap<>();

    static final class Room {
        final String id;
        final String name;
        final String password;
        boolean live;
        long startTime = System.currentTimeMillis();
        final JSONObject settings = new JSONObject();
        final Map<String, User> users = new LinkedHashMap<>();
        final JSONArray pageChanges = new JSONArray();
        final JSONArray animations = new JSONArray();
        final JSONArray draws = new JSONArray();
        // conference side
        final String mixId = newId(16);
        final List<String> mixed = new ArrayList<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();
        final List<Participant> participants = new ArrayList<>();
        final Map<String, JSONObject> outputs = new LinkedHashMap<>();
        final Map<String, JSONObject> recorders = new LinkedHashMap<>();

        Room(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
            try {
                settings.put("templatetype", 1);
                settings.put("allow_chat", true);
                settings.put("is_follow", "");
                settings.put("publisher_bitrate", 500);
                settings.put("video_mode", 1);
                settings.put("classtype", 1);
                settings.put("talker_bitrate", 200);
                settings.put("max_streams", 6);
                settings.put("allow_audio", true);
                settings.put("max_users", 50);
                settings.put("video_zoom", "0");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        User userByAccountOrId(String key) {
            for (User user : users.values()) {
                if (user.id.equals(key) || user.account.equals(key)) {
                    return user;
                }
            }
            return null;
        }
    }

    static final class User {
        final Room room;
        final String id = newId(12);
        final String account;
        String name;
        String role;
        String sessionId;
        boolean online;
        String socketId = "";
        String ip = "";
        String platform = "";
        int status;
        String streamId = "";
        String requestTime = "";
        String publishTime = "";
        final Set<String> subscribed = new HashSet<>();
        final JSONObject settings = new JSONObject();

        User(Room room, String account) {
            this.room = room;
            this.account = account;
            try {
                settings.put("allow_chat", true);
                settings.put("allow_video", true);
                settings.put("allow_audio", true);
                settings.put("allow_draw", false);
                settings.put("hand_up", false);
                settings.put("allow_assistant", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A client logged in to the conference; client is null while it is away between sockets. */
    static final class Participant {
        final String id = newId(20);
        final User user;
        SocketIOClient client;
        String ticketId;
        long notAfter;
        boolean gone;
        final Map<String, JSONObject> subscriptions = new HashMap<>();

        Participant(User user, SocketIOClient client) {
            this.user = user;
            this.client = client;
        }
    }

    /** A published stream: through a peer connection (ready once its offer is answered) or a URL. */
    static final class Stream {
        final String id = String.valueOf(100000000L + (RANDOM.nextLong() & 0x7fffffffffffL));
        final Participant owner;
        final boolean audio;
        final Object video;
        final JSONObject attributes;
        final String url;
        boolean ready;
        final Set<String> paused = new HashSet<>();

        Stream(Participant owner, boolean audio, Object video, JSONObject attributes, String url) {
            this.owner = owner;
            this.audio = audio;
            this.video = video;
            this.attributes = attributes;
            this.url = url;
        }
    }

    static String newId(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    Room addRoom(String name, String password) {
        Room room = new Room(newId(8).toUpperCase(), name, password);
        rooms.put(room.id, room);
        return room;
    }

    Room room(String roomId) {
        return roomId == null ? null : rooms.get(roomId);
    }

    /** Checks the password and opens a session for the account, creating the user on first use. */
    User auth(Room room, String account, int role, String name, String password) {
        if (room.password != null && !room.password.equals(password)) {
            return null;
        }
        User user = room.users.get(account);
        if (user == null) {
            user = new User(room, account);
            room.users.put(account, user);
        }
        user.role = ROLES[role];
        user.name = name == null ? account : name;
        user.sessionId = newId(32);
        sessions.put(user.sessionId, user);
        return user;
    }

    /** A conference token naming the loopback host; its tokenId leads back to the user. */
    String newToken(User user, int port) {
        String tokenId = newId(24);
        tokens.put(tokenId, user);
        try {
            JSONObject token = new JSONObject();
            token.put("host", "127.0.0.1:" + port);
            token.put("secure", false);
            token.put("tokenId", tokenId);
            return Base64.getEncoder().encodeToString(token.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User userOfToken(String token) {
        try {
            JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(token), "UTF-8"));
            return tokens.get(json.optString("tokenId"));
        } catch (Exception e) {
            return null;
        }
    }

    /** A fresh reconnection ticket for the participant, valid ten minutes. */
    String newTicket(Participant participant) {
        if (participant.ticketId != null) {
            tickets.remove(participant.ticketId);
        }
        participant.ticketId = newId(24);
        participant.notAfter = System.currentTimeMillis() + 600000L;
        tickets.put(participant.ticketId, participant);
        try {
            JSONObject ticket = new JSONObject();
            ticket.put("participantId", participant.id);
            ticket.put("ticketId", participant.ticketId);
            ticket.put("notAfter", participant.notAfter);
            return Base64.getEncoder().encodeToString(ticket.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Participant participantOfTicket(String ticket) {
        try {
            JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(ticket), "UTF-8"));
            Participant participant = tickets.get(json.optString("ticketId"));
            if (participant == null || participant.gone
                    || participant.notAfter < System.currentTimeMillis()) {
                return null;
            }
            return participant;
        } catch (Exception e) {
            return null;
        }
    }

    /** The room_context payload: online users with their settings. */
    static JSONObject roomContext(Room room) throws JSONException {
        JSONArray online = new JSONArray();
        JSONObject settings = new JSONObject();
        for (User user : room.users.values()) {
            if (!user.online) {
                continue;
            }
            JSONObject u = new JSONObject();
            u.put("id", user.id);
            u.put("name", user.name);
            u.put("role", user.role);
            u.put("ip", user.ip);
            u.put("streamId", user.streamId);
            u.put("platform", user.platform);
            u.put("status", user.status);
            u.put("requestTime", user.requestTime);
            u.put("publishTime", user.publishTime);
            u.put("socketId", user.socketId);
            u.put("lock", false);
            online.put(u);
            settings.put(user.id, user.settings);
        }
        JSONObject context = new JSONObject();
        context.put("roomId", room.id);
        context.put("userCount", online.length());
        context.put("onlineUsers", online);
        context.put("userSettings", settings);
        return context;
    }

    /** org.json to the plain maps and lists the socket.io server serialises. */
    static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, plain(json.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(plain(json.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** What the socket.io server deserialised (a map, or JSON text) as a JSONObject, or null. */
    @SuppressWarnings("unchecked")
    static JSONObject json(Object value) {
        try {
            if (value instanceof Map) {
                return new JSONObject((Map<String, Object>) value);
            }
            if (value instanceof String) {
                return new JSONObject((String) value);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
