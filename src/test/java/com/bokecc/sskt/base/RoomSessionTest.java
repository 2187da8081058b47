/*
 * Drives one user's session through CCAtlasClient against the room's server: switching the server
 * domain, login and dispatch, joining and dropping the socket, starting and stopping live and then
 * leaving, renewing tokens, and cancelling a pending HTTP call. setUp opens a fresh Classroom for
 * each test and reuses its client. tearDown clears the three listeners before closing the room, so
 * events that arrive late reach no test code. Asynchronous answers land in Classroom.Result
 * objects, whose await or awaitError blocks for the value or the error text. Classroom.waitFor
 * polls conditions that depend on socket traffic.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bokecc.sskt.base.bean.CCCityBean;
import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.exception.InitializeException;
import com.bokecc.sskt.base.net.EasyOKHttp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** One user's session with the room, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RoomSessionTest {
    private Classroom room;
    private CCAtlasClient client;
    /**
     * Listener callbacks append here and the test thread reads it. The copy-on-write list keeps
     * those additions and reads from conflicting.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own room, so no session state carries over between tests.
        room = Classroom.open();
        client = room.client;
    }

    @After
    public void tearDown() throws Exception {
        // Listeners are detached before the room closes, so close-time events cannot append to
        // heard or contexts after the assertions.
        client.setOnClassStatusListener(null);
        client.setOnBarLeyListener(null);
        client.setOnChatListener(null);
        room.close();
    }

    @Test
    public void changeServerDomainAnswersTheUrlOfTheAlias() throws Exception {
        // Alias MD resolves to the regional API host. An alias the client does not know, such as
        // XX, falls back to the default API URL instead of failing.
        assertEquals("https://api.edu-live-asia.example/", domain("https://class.edu-live-asia.example/", "MD"));
        assertEquals("an unknown alias: the default", "https://api.edu-live.example/",
                domain("https://class.edu-live-asia.example/", "XX"));
        Classroom.Result<String> empty = new Classroom.Result<>();
        // An empty domain does not throw. It is reported through the callback as error code 261
        // with its message.
        client.changeServerDomain("", "MD", empty);
        assertEquals("261 服务地址为空", empty.awaitError());
    }

    /**
     * Runs changeServerDomain and blocks for the URL it answers with.
     */
    private String domain(String domain, String alias) throws Exception {
        Classroom.Result<String> url = new Classroom.Result<>();
        client.changeServerDomain(domain, alias, url);
        return url.await();
    }

    @Test
    public void loginGivesASessionAndDispatchTheAreas() throws Exception {
        Classroom.Result<String> refused = new Classroom.Result<>();
        // The refused and the valid login are both in flight before either is awaited. The valid
        // one answers a 32-character lowercase hex session string. The refused one answers an
        // error that starts with 260, followed by the server's reason.
        client.login(room.roomId, "ann", CCAtlasClient.TALKER, "Ann", "wrong", refused);
        Classroom.Result<String> login = new Classroom.Result<>();
        client.login(room.roomId, "ann", CCAtlasClient.TALKER, "Ann", Classroom.PASSWORD, login);
        assertTrue(login.await().matches("[0-9a-f]{32}"));
        assertEquals("260 wrong password", refused.awaitError());

        Classroom.Result<CCCityBean> dispatch = new Classroom.Result<>();
        // Dispatch answers a CCCityBean whose raw JSON names the room and lists areas. The first
        // area's chat address is the server's socket URL.
        client.dispatch(room.roomId, "ann", dispatch);
        JSONObject data = new JSONObject(dispatch.await().getBaseJson()).getJSONObject("data");
        assertEquals(room.roomId, data.getString("roomid"));
        assertEquals(room.server.socketUrl(), data.getJSONArray("areas").getJSONObject(0).getString("chat"));
        // A null room id is rejected at once by a NullPointerException with that message. It is
        // not reported through the callback.
        assertEquals("roomid == null", assertThrows(NullPointerException.class,
                () -> client.dispatch(null, "ann", dispatch)).getMessage());
    }

    @Test
    public void joinThenDisconnectSocket() throws Exception {
        Classroom.Result<CCInteractBean> refused = new Classroom.Result<>();
        // An unknown session id is refused through the callback with a 260 error, before any join
        // succeeds.
        client.join("no-such-session", "ann", "", refused);
        assertTrue(refused.awaitError(), refused.error.startsWith("260 unknown session"));

        // Joining as a talker fills the client's role, room id and interact bean. getInteractBean
        // returns that same instance, not a copy.
        CCInteractBean bean = room.join(CCAtlasClient.TALKER);
        assertEquals(Arrays.asList("talker", "Room"), Arrays.asList(bean.getUserRole(), bean.getRoom().getRoomName()));
        assertEquals(CCAtlasClient.TALKER, client.getRole());
        assertSame(bean, client.getInteractBean());
        assertEquals(room.roomId, client.getRoomId());
        String me = client.getUserIdInPusher();
        assertEquals(bean.getUserId(), me);
        assertTrue(client.getUserId().startsWith("u-"));
        // getUserIdInPusher holds the id the server assigned on join, taken from the bean.
        // getUserId is the account id with the u- prefix, and the two differ.
        assertNotEquals("the server's id is its own, not the account", client.getUserId(), me);
        // The user list starts with this client's own entry.
        assertEquals(me, client.getUserList().get(0).getUserId());
        assertFalse(client.isRoomLive());
        // an app passes the bean between screens as a serialized extra
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the bean through Java serialization. The nested audio and user-setting
        // objects must serialize too, or writeObject throws.
        new ObjectOutputStream(bytes).writeObject(bean);
        CCInteractBean copy = (CCInteractBean) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(bean.getAudio().toString(), copy.getAudio().toString());
        assertEquals(bean.getUserSetting().isAllowChat(), copy.getUserSetting().isAllowChat());

        client.setOnChatListener(new CCAtlasClient.onChatListener() {
            @Override public void onChatMessage(String chatMessage) { heard.add(chatMessage); }
            @Override public void onChatImage(String chatImage) { }
            @Override public void onGagOne(String userId, boolean isAllowChat) { }
            @Override public void onGag(boolean isAllowChat) { }
        });
        // A second participant in the room. peer.userId maps this client's account id to its
        // server id for as long as the server still lists the client.
        ChatPeer peer = new ChatPeer(room, CCAtlasClient.AUDITOR);
        assertEquals(me, peer.userId(client.getUserId()));
        // After disconnectSocket the session state is gone, so each getter that needs it throws
        // InitializeException instead of returning stale data.
        client.disconnectSocket();
        assertThrows(InitializeException.class, client::getInteractBean);
        assertThrows(InitializeException.class, client::getUserList);
        assertThrows(InitializeException.class, client::getUserIdInPusher);
        // Waits until the server no longer lists this client, so the chat below is sent after it
        // left.
        Classroom.waitFor(() -> peer.userId(client.getUserId()) == null);
        // The peer sends a chat and waits until it hears the message back, which shows the server
        // broadcast it to the room.
        peer.emit("chat_message", "anyone?");
        Classroom.waitFor(() -> !peer.received("chat_message").isEmpty());
        // Runs every task queued on the main looper, so a chat callback posted there would already
        // have reached heard before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("no chat after disconnectSocket", 0, heard.size());
        peer.close();
    }

    @Test
    public void startStopLiveThenLeaveReportsTheBreak() throws Exception {
        // Records start and stop in heard, in the order the room reports them.
        client.setOnClassStatusListener(new CCAtlasClient.OnClassStatusListener() {
            @Override public void onStart() { heard.add("start"); }
            @Override public void onStop() { heard.add("stop"); }
        });
        List<String> contexts = new CopyOnWriteArrayList<>();
        // Only the room contexts matter here. Counting them shows when the server broadcasts a new
        // one.
        client.setOnBarLeyListener(new CCAtlasClient.OnBarLeyListener() {
            @Override public void onRoomContext(String roomcontext) { contexts.add(roomcontext); }
            @Override public void onQueueMai(String queuemai) { }
            @Override public void onUpdate(int lianMaimode) { }
            @Override public void onHandup(String userId, boolean isHandUp) { }
            @Override public void onKickOut(String kickout) { }
        });
        // Joins as presenter. The room is not live yet.
        room.join(CCAtlasClient.PRESENTER);
        assertFalse(client.isRoomLive());
        live(true);
        // A second publish_stream reaches the client while it is already live. The check after
        // live(false) requires heard to be exactly start, stop, so a repeated onStart would fail
        // it.
        room.server.sendToRoom(room.roomId, "publish_stream", "{}"); // a repeated start is ignored
        live(false);
        assertEquals(Arrays.asList("start", "stop"), heard);
        // Goes live again, so leave happens during a live class.
        live(true);

        // Takes the count only after the first context has arrived, so an early broadcast is not
        // mistaken for the one caused by leave.
        Classroom.waitFor(() -> !contexts.isEmpty());
        int before = contexts.size();
        Classroom.Result<Void> leave = new Classroom.Result<>();
        client.leave(leave);
        leave.await();
        // the break took the user off the speakers on the server, which told the room
        Classroom.waitFor(() -> contexts.size() > before);
    }

    /**
     * Waits for the callback and then for the socket event. Live counts as reached only when
     * isRoomLive matches and the last heard event is the matching start or stop, because the
     * status change comes over the socket separately from the HTTP answer.
     */
    private void live(boolean start) throws Exception {
        Classroom.Result<Void> result = new Classroom.Result<>();
        if (start) {
            client.startLive(result);
        } else {
            client.stopLive(result);
        }
        result.await();
        Classroom.waitFor(() -> client.isRoomLive() == start && !heard.isEmpty()
                && heard.get(heard.size() - 1).equals(start ? "start" : "stop"));
    }

    @Test
    public void newTokensRejoinTheConference() throws Exception {
        CCInteractBean bean = room.join(CCAtlasClient.PRESENTER);
        // A null region is refused synchronously with a NullPointerException, before any request
        // is made.
        assertEquals("region == null", assertThrows(NullPointerException.class,
                () -> client.createToken(null, CCAtlasClient.PRESENTER, "", null)).getMessage());
        Classroom.Result<String> created = new Classroom.Result<>();
        client.createToken("loopback", CCAtlasClient.PRESENTER, "", created);
        String token = created.await();
        assertNotEquals(bean.getLiveToken(), token);
        assertEquals(room.server.socketUrl().substring("http://".length()),
                new JSONObject(new String(Base64.decode(token, Base64.DEFAULT), "UTF-8")).getString("host"));
        Classroom.Result<String> got = new Classroom.Result<>();
        // getToken fetches yet another token, distinct from the one just created.
        client.getToken(got);
        assertNotEquals(token, got.await());

        // after two rejoins the client still hears each stream of the room once
        List<CCStream> offered = new CopyOnWriteArrayList<>();
        // Offered streams are collected in offered. The second list is not checked here.
        Classroom.listenForStreams(client, offered, new CopyOnWriteArrayList<CCStream>());
        // Creates the local stream, goes live and publishes, so the room offers its stream back to
        // this client.
        client.createLocalStream(new LocalStreamConfig.LocalStreamConfigBuilder().build());
        Classroom.Result<Void> live = new Classroom.Result<>();
        client.startLive(live);
        live.await();
        Classroom.Result<Void> published = new Classroom.Result<>();
        client.publish(published);
        published.await();
        Classroom.waitFor(() -> !offered.isEmpty());
        // Drains the main looper before counting, so an extra offer still queued would show up.
        // Exactly one offer must arrive.
        ShadowLooper.idleMainLooper();
        assertEquals(1, offered.size());
    }

    @Test
    public void cancelAllRequestCancelsAPendingCall() throws Exception {
        // Holds the silent server's handler open until the test releases it.
        CountDownLatch release = new CountDownLatch(1);
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            try {
                // The handler blocks for up to three timeouts, so the login cannot end on its own
                // before it is cancelled. A 503 is sent only after that.
                release.await(3 * Classroom.TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        silent.start();
        try {
            // The base URL property points at the silent server only while this login is issued.
            // It is set back right after, so the room's later calls go to its own server.
            System.setProperty(EasyOKHttp.BASE_URL_PROPERTY, "http://127.0.0.1:" + silent.getAddress().getPort() + "/");
            Classroom.Result<String> login = new Classroom.Result<>();
            client.login(room.roomId, "ann", CCAtlasClient.TALKER, "Ann", Classroom.PASSWORD, login);
            System.setProperty(EasyOKHttp.BASE_URL_PROPERTY, room.server.baseUrl());
            // Cancels only after the request has reached the server, so the cancel hits a call
            // that is in flight.
            Classroom.waitFor(() -> asked.contains("/api/room/auth"));
            client.cancelAllRequest();
            String error = login.awaitError();
            // Depending on whether the cancel lands during the socket read or before it, the error
            // text is Socket closed or Canceled. Either way it carries code 260. A timeout would
            // give neither text.
            assertTrue("cancelled, not timed out: " + error, error.matches("260 (Socket closed|Canceled)"));
        } finally {
            // Releasing the latch lets the blocked handler thread finish before the server stops,
            // even when an assertion failed.
            release.countDown();
            silent.stop(0);
        }
    }
}
