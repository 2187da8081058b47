/*
 * Exercises the room's chat socket end to end against Classroom's RoomServer. One Heard object is
 * registered as all four listeners of the room client, so every callback lands in a single ordered
 * log of kind and text. Each test joins with a role, then triggers events from the client itself,
 * from a ChatPeer on the same socket, or from the server. Classroom.waitFor idles the main looper
 * while the test waits for entries. Assertions cover both what the listeners heard and the user
 * list and interact bean that the client keeps updated.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.UserSetting;
import com.bokecc.sskt.base.exception.ChatMsgIllegalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room's chat socket, with the room client's listeners set as an app sets them. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndClassControlTest {
    private Classroom room;
    private CCAtlasClient client;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty log.
     */
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        // open starts the server with one room and points the SDK's base URL at it. Each test
        // joins afterwards with its own role.
        room = Classroom.open();
        client = room.client;
        client.setOnChatListener(heard);
        client.setOnBarLeyListener(heard);
        client.setOnExtraModuleListener(heard);
        client.setOnServerListener(heard);
    }

    @After
    public void tearDown() throws Exception {
        // The listeners are cleared before the room closes, so callbacks arriving on the singleton
        // client after this test no longer reach this Heard.
        client.setOnChatListener(null);
        client.setOnBarLeyListener(null);
        client.setOnExtraModuleListener(null);
        client.setOnServerListener(null);
        room.close();
    }

    @Test
    public void chatMessagesImagesAndGags() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        // The client's own user id, which chat messages and user settings are matched against.
        String me = client.getUserIdInPusher();
        // An empty message and a null picture are rejected with ChatMsgIllegalException before
        // anything is sent.
        assertThrows(ChatMsgIllegalException.class, () -> client.socketsendMsg(""));
        assertThrows(ChatMsgIllegalException.class, () -> client.socketsendPic(null));
        client.socketsendMsg("hello");
        // The sender's own message comes back to onChatMessage as JSON carrying msg and userid.
        JSONObject chat = new JSONObject(heard.await("chat"));
        assertEquals(Arrays.asList("hello", me), Arrays.asList(chat.getString("msg"), chat.getString("userid")));
        // A picture URL comes back as an image whose msg has type "img" and the URL as its
        // content.
        client.socketsendPic("http://img.test/a.png");
        JSONObject image = new JSONObject(heard.await("image")).getJSONObject("msg");
        assertEquals("img http://img.test/a.png", image.getString("type") + " " + image.getString("content"));

        // A second presenter turns off allow_chat for this user. The client must report
        // onGagOne(me, false) and update both its interact bean and its entry in the user list.
        ChatPeer peer = new ChatPeer(room, CCAtlasClient.PRESENTER);
        peer.emit("switch_user_settings", new JSONObject().put("changed", "allow_chat").put("userId", me)
                .put("value", false));
        assertEquals(me + " false", heard.await("gagOne"));
        assertFalse(client.getInteractBean().getUserSetting().isAllowChat());
        assertFalse(user(me).getUserSetting().isAllowChat());

        // A room-wide allow_chat change reaches onGag(false) and the bean's isAollowChat.
        room.server.changeRoomSetting(room.roomId, "allow_chat", false);
        assertEquals("false", heard.await("gag"));
        assertFalse(client.getInteractBean().isAollowChat());
        peer.close();
    }

    @Test
    public void handUpQueueClassTypeAndKickOut() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        String me = client.getUserIdInPusher();
        // Waits for a room context before the peer connects, then waits until the peer shows up in
        // the client's user list.
        heard.await("roomContext");
        ChatPeer peer = new ChatPeer(room, CCAtlasClient.TALKER);
        Classroom.waitFor(() -> user(peer.id) != null);

        // handup(true, me) comes back through onHandup and sets isHandUp on this user's entry.
        client.handup(true, me);
        assertEquals(me + " true", heard.await("handup"));
        assertTrue(user(me).getUserSetting().isHandUp());
        // a reset clears the hand but keeps the chat and draw permissions the user had
        room.server.sendToRoom(room.roomId, "switch_user_settings", "{changed:'reset',userId:'" + me
                + "',settings:{allow_chat:false,allow_video:false,allow_audio:false,allow_draw:true,hand_up:true}}");
        // The classtype change is sent after the reset, so hearing onUpdate with LIANMAI_MODE_AUTO
        // means the reset has been handled. Both copies of the setting must then read chat true,
        // draw false, video true and hand false, which is not what the reset payload says.
        room.server.changeRoomSetting(room.roomId, "classtype", CCAtlasClient.LIANMAI_MODE_AUTO);
        assertEquals(String.valueOf(CCAtlasClient.LIANMAI_MODE_AUTO), heard.await("update")); // after the reset
        for (UserSetting s : new UserSetting[]{user(me).getUserSetting(), client.getInteractBean().getUserSetting()}) {
            assertEquals("chat, draw, video, hand", Arrays.asList(true, false, true, false),
                    Arrays.asList(s.isAllowChat(), s.isAllowDraw(), s.isAllowVideo(), s.isHandUp()));
        }

        // the queue: another user lines the peer up to speak
        List<String> contexts = peer.received("room_context");
        // Takes the peer's latest room_context and marks the peer's entry with
        // LIANMAI_STATUS_IN_MAI. The peer sends it back as speak_context, which must reach
        // onQueueMai and change the peer's lianmai status in the client's list.
        JSONObject queue = new JSONObject(contexts.get(contexts.size() - 1));
        JSONArray users = queue.getJSONArray("onlineUsers");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(peer.id)) {
                users.getJSONObject(i).put("status", CCAtlasClient.LIANMAI_STATUS_IN_MAI);
            }
        }
        peer.emit("speak_context", queue);
        heard.await("queue");
        assertEquals(CCAtlasClient.LIANMAI_STATUS_IN_MAI, user(peer.id).getLianmaiStatus());

        // teacherDown(me) must reach the peer as warn_teacher_selfdown with teacherId set to this
        // user.
        client.teacherDown(me);
        Classroom.waitFor(() -> !peer.received("warn_teacher_selfdown").isEmpty());
        assertEquals(me, new JSONObject(peer.received("warn_teacher_selfdown").get(0)).getString("teacherId"));

        // kickOut must reach this client's onKickOut with the peer's userId, and the peer must
        // then disappear from the user list.
        client.kickOut(peer.id);
        assertEquals(peer.id, new JSONObject(heard.await("kickOut")).getString("userId"));
        Classroom.waitFor(() -> user(peer.id) == null);
        peer.close();
    }

    @Test
    public void serverConnectionAndExtraModules() throws Exception {
        room.join(CCAtlasClient.TALKER);
        heard.await("connect");
        heard.await("roomContext");
        // Each of the five server events carries {"e":name}, which extras() picks out. The
        // expected list pairs each listener kind with its event in send order.
        String[] events = {"announcement", "start_rollcall", "rollcall_list", "answer_rollcall", "room_timer"};
        for (String event : events) {
            room.server.sendToRoom(room.roomId, event, "{\"e\":\"" + event + "\"}");
        }
        List<String> expected = Arrays.asList("announcement announcement", "nameCall start_rollcall", "namedResult rollcall_list",
                "nameAnswered answer_rollcall", "time room_timer");
        Classroom.waitFor(() -> heard.extras().size() == expected.size());
        assertEquals(expected, heard.extras());

        // Counts room contexts before the sockets are dropped, so a later, larger count shows the
        // client has entered the room again.
        int contexts = heard.of("roomContext").size();
        room.server.dropChatSockets(room.roomId);
        heard.await("reconnect");
        Classroom.waitFor(() -> heard.of("roomContext").size() > contexts); // in the room again
        // The server callbacks must arrive in exactly this order; the disconnect is logged with
        // its code, 3.
        assertEquals(Arrays.asList("connect", "disconnect 3", "reconnecting", "reconnect"), heard.server());
        // A message sent after reconnecting must still come back.
        client.socketsendMsg("back");
        assertEquals("back", new JSONObject(heard.await("chat")).getString("msg"));
    }

    /**
     * Linear search of getUserList by id. It returns null when the user is absent, which the
     * kick-out wait relies on.
     */
    private CCUser user(String id) {
        for (CCUser user : client.getUserList()) {
            if (user.getUserId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** What the app's listeners were told, as "kind text". */
    private static final class Heard implements CCAtlasClient.onChatListener, CCAtlasClient.OnBarLeyListener,
            CCAtlasClient.onExtraModuleListener, CCAtlasClient.OnServerListener {
        final List<String[]> all = new CopyOnWriteArrayList<>();

        /**
         * String.valueOf turns booleans and ints into text, so onGag(false) is logged as "false"
         * and onUpdate as the mode number.
         */
        private void add(String kind, Object text) {
            all.add(new String[]{kind, String.valueOf(text)});
        }

        List<String> of(String kind) {
            List<String> texts = new ArrayList<>();
            for (String[] e : all) {
                if (e[0].equals(kind)) {
                    texts.add(e[1]);
                }
            }
            return texts;
        }

        /** Waits for the first text of a kind. */
        String await(String kind) throws Exception {
            Classroom.waitFor(() -> !of(kind).isEmpty());
            return of(kind).get(0);
        }

        List<String> extras() throws Exception {
            List<String> texts = new ArrayList<>();
            for (String[] e : all) {
                // Only the JSON that serverConnectionAndExtraModules sends starts with {"e"; each
                // match becomes "kind event", for example "time room_timer".
                if (e[1].startsWith("{\"e\"")) {
                    texts.add(e[0] + " " + new JSONObject(e[1]).getString("e"));
                }
            }
            return texts;
        }

        /**
         * Server callbacks are logged with "server" as the text and the detail in the kind, so
         * this returns kinds such as "disconnect 3" in arrival order.
         */
        List<String> server() {
            List<String> texts = new ArrayList<>();
            for (String[] e : all) {
                if (e[1].equals("server")) {
                    texts.add(e[0]);
                }
            }
            return texts;
        }

        @Override public void onChatMessage(String chatMessage) { add("chat", chatMessage); }
        @Override public void onChatImage(String chatImage) { add("image", chatImage); }
        @Override public void onGagOne(String userId, boolean isAllowChat) { add("gagOne", userId + " " + isAllowChat); }
        @Override public void onGag(boolean isAllowChat) { add("gag", isAllowChat); }
        @Override public void onRoomContext(String roomcontext) { add("roomContext", roomcontext); }
        @Override public void onQueueMai(String queuemai) { add("queue", queuemai); }
        @Override public void onUpdate(int lianMaimode) { add("update", lianMaimode); }
        @Override public void onHandup(String userId, boolean isHandUp) { add("handup", userId + " " + isHandUp); }
        @Override public void onKickOut(String kickout) { add("kickOut", kickout); }
        @Override public void onAnnouncement(String announcement) { add("announcement", announcement); }
        @Override public void onStartNameCall(String call) { add("nameCall", call); }
        @Override public void onStartNamedResultCall(String result) { add("namedResult", result); }
        @Override public void onStartNameAnsweredCall(String answered) { add("nameAnswered", answered); }
        @Override public void onTimeCall(String time) { add("time", time); }
        /**
         * The code goes into the kind so that server() can report it.
         */
        @Override public void onDisconnect(int src) { add("disconnect " + src, "server"); }
        @Override public void onConnect() { add("connect", "server"); }
        @Override public void onReconnect() { add("reconnect", "server"); }
        @Override public void onReconnecting() { add("reconnecting", "server"); }
    }
}
