/*
 * Runs one teacher session through the SDK against a local RoomServer under Robolectric, turning
 * each asynchronous step into a blocking wait. SDK answers arrive on the main looper, so Result
 * and waitFor idle that looper and poll until a callback flag or a listener-filled collection
 * changes. Each wait fails with an AssertionError after TIMEOUT_MS. Listeners registered before
 * login collect offered streams, chat text and the class-start flag, which later steps read. The
 * steps depend on each other: login yields the session id that join takes, and the stream id read
 * after publish selects which offered stream to subscribe.
 */
import android.hardware.Camera;

import com.bokecc.ccdocview.CCDocViewManager;
import com.bokecc.sskt.base.CCAtlasCallBack;
import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.CCInteractSDK;
import com.bokecc.sskt.base.CCStream;
import com.bokecc.sskt.base.IDocView;
import com.bokecc.sskt.base.LocalStreamConfig;
import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.doc.LinePoint;
import com.bokecc.sskt.base.net.EasyOKHttp;
import com.bokecc.sskt.base.doc.PageInfo;
import com.bokecc.stub.server.RoomServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's part of one class, against the loopback stand-in server: log in, join, open the
 * camera, start the class, publish, see and subscribe to one's own stream, chat, draw a line and
 * read it back from the document history, leave. Run it with
 * mvn -q test -Dtest=ClassroomExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomExample {

    /**
     * Limit for each single waitFor call, 20000 ms or 20 s; it is counted afresh per call, so the
     * whole test may run much longer.
     */
    private static final long TIMEOUT_MS = 20000;

    /** Keeps the answer of one SDK call, which comes on the main looper. */
    private static final class Result<T> implements CCAtlasCallBack<T> {
        /**
         * Set by either callback and used as the completion flag instead of value, because a
         * successful Result<Void> delivers null.
         */
        private boolean done;
        private T value;
        private String error;

        @Override
        public void onSuccess(T t) {
            value = t;
            done = true;
        }

        @Override
        public void onFailure(int code, String message) {
            // A non-null error marks failure; the code and message are joined with a space so the
            // AssertionError shows both.
            error = code + " " + message;
            done = true;
        }

        /**
         * Blocks until either callback has run, then throws with the step's name on failure or
         * returns the value. Nothing resets done, so a second await on the same Result returns at
         * once with the old answer.
         */
        T await(String what) throws InterruptedException {
            waitFor(what, new Condition() {
                @Override
                public boolean met() {
                    return done;
                }
            });
            if (error != null) {
                throw new AssertionError(what + " failed: " + error);
            }
            return value;
        }
    }

    private interface Condition {
        boolean met();
    }

    /** Idles the main looper, where the SDK posts its callbacks, until the condition holds. */
    private static void waitFor(String what, Condition condition) throws InterruptedException {
        // The deadline is fixed once, before the first pass, so time spent running callbacks
        // counts against it.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Callbacks posted to the main looper run only when it is idled here; checking before
            // idling could miss an answer that is already queued.
            ShadowLooper.idleMainLooper();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A 20 ms pause gives network threads time to post their answers, giving about 1000
            // passes before the 20 s limit.
            Thread.sleep(20);
        }
    }

    @Test
    public void classroom() throws Exception {
        // The server is stopped in the finally block even when an assertion fails midway.
        RoomServer server = RoomServer.start();
        try {
            String roomId = server.createRoom("Physics 101", "secret");
            // Points every EasyOKHttp call at the local server. It must be set before the SDK
            // makes its first request.
            System.setProperty(EasyOKHttp.BASE_URL_PROPERTY, server.baseUrl());
            // Registers a front camera at id 0 and a back camera at id 1 with the shadowed Camera
            // API, so opening a camera for the local stream has devices to find.
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(1, back);

            CCInteractSDK.init(RuntimeEnvironment.getApplication(), true);
            final CCAtlasClient client = CCAtlasClient.getInstance();

            // Listener callbacks add to these lists while the test thread reads them, so
            // copy-on-write lists are used.
            final List<CCStream> offered = new CopyOnWriteArrayList<>();
            client.setOnNotifyStreamListener(new CCAtlasClient.OnNotifyStreamListener() {
                @Override
                public void onStreamAllowSub(CCStream stream) {
                    offered.add(stream);
                }

                @Override
                public void onStreamRemoved(CCStream stream) {
                }

                @Override
                public void onStreamError() {
                }
            });
            final List<String> chat = new CopyOnWriteArrayList<>();
            client.setOnChatListener(new CCAtlasClient.onChatListener() {
                @Override
                public void onChatMessage(String chatMessage) {
                    chat.add(chatMessage);
                }

                @Override
                public void onChatImage(String chatImage) {
                }

                @Override
                public void onGagOne(String userId, boolean isAllowChat) {
                }

                @Override
                public void onGag(boolean isAllowChat) {
                }
            });
            // A one-element array lets the anonymous listener set a flag, because captured locals
            // must be effectively final.
            final boolean[] started = new boolean[1];
            client.setOnClassStatusListener(new CCAtlasClient.OnClassStatusListener() {
                @Override
                public void onStart() {
                    started[0] = true;
                }

                @Override
                public void onStop() {
                }
            });

            // Gives each run its own account, such as "teacher-" followed by the first 8
            // characters of a random UUID.
            String account = "teacher-" + UUID.randomUUID().toString().substring(0, 8);
            Result<String> login = new Result<>();
            // Logs in as PRESENTER with the same password the room was created with.
            client.login(roomId, account, CCAtlasClient.PRESENTER, "Teacher", "secret", login);
            String sessionId = login.await("login");
            System.out.println("login: session id " + sessionId);

            Result<CCInteractBean> join = new Result<>();
            client.join(sessionId, account, "", join);
            CCInteractBean bean = join.await("join");
            System.out.println("join: room \"" + bean.getRoom().getRoomName() + "\" (" + client.getRoomId()
                    + "), role " + bean.getUserRole() + " (" + client.getRole() + "), user id "
                    + client.getUserIdInPusher());
            // The user list stays null until the room context has arrived. Waiting for it here
            // means the count below and speaking() later read a real list.
            waitFor("the room context", new Condition() {
                @Override
                public boolean met() {
                    return client.getUserList() != null;
                }
            });
            System.out.println("room context: " + client.getUserList().size() + " user(s) online");

            CCStream local = client.createLocalStream(
                    new LocalStreamConfig.LocalStreamConfigBuilder().build());
            System.out.println("createLocalStream: type " + local.getStreamType() + ", video "
                    + local.hasVideo() + ", audio " + local.hasAudio());

            Result<Void> startLive = new Result<>();
            client.startLive(startLive);
            startLive.await("startLive");
            // The startLive callback and the onStart event come separately, and both are awaited
            // before publishing.
            waitFor("the class to start", new Condition() {
                @Override
                public boolean met() {
                    return started[0];
                }
            });
            System.out.println("startLive: class started, live " + client.isRoomLive());

            Result<Void> publish = new Result<>();
            client.publish(publish);
            publish.await("publish");
            // Read only after publish succeeded, because the id is used to pick our stream from
            // the offered ones.
            final String streamId = client.getLocalStreamId();
            System.out.println("publish: stream id " + streamId);

            // Waits both for the room to offer our stream back and for the room context to list a
            // user speaking with it.
            waitFor("our own stream from the room", new Condition() {
                @Override
                public boolean met() {
                    return ownStream(offered, streamId) != null && speaking(client, streamId);
                }
            });
            CCStream own = ownStream(offered, streamId);
            System.out.println("onStreamAllowSub: stream " + own.getStreamId() + ", remote copy of ours "
                    + own.isRemoteIsLocal());
            Result<CCStream> subscribe = new Result<>();
            client.SubscribeStream(own, subscribe);
            CCStream subscribed = subscribe.await("SubscribeStream");
            System.out.println("SubscribeStream: stream " + subscribed.getStreamId() + ", type "
                    + subscribed.getStreamType() + ", video " + subscribed.hasVideo());

            client.socketsendMsg("Good morning, room " + client.getRoomId());
            waitFor("our chat message", new Condition() {
                @Override
                public boolean met() {
                    return !chat.isEmpty();
                }
            });
            // The chat payload is JSON text with msg, username and userid fields; only the first
            // message received is read.
            JSONObject message = new JSONObject(chat.get(0));
            System.out.println("chat: \"" + message.getString("msg") + "\" from "
                    + message.getString("username") + " (" + message.getString("userid") + ")");

            String drawId = UUID.randomUUID().toString();
            ArrayList<LinePoint> points = new ArrayList<>();
            // Four points with coordinates in [0, 1) from Math.random, so each run draws a
            // different line.
            for (int i = 0; i < 4; i++) {
                points.add(new LinePoint((float) Math.random(), (float) Math.random()));
            }
            client.sendLine("board", 0, "WhiteBorad", 800, 600, "0xff0000", 2f, points, drawId);
            System.out.println("sendLine: draw id " + drawId + ", " + points.size() + " points");

            // Tries up to 5 rounds. Each round registers a fresh IDocView, waits for its first
            // history array and scans it for drawId, then stops as soon as the line is found. A
            // later round covers a history fetched before the line was stored.
            JSONObject line = null;
            for (int attempt = 0; attempt < 5 && line == null; attempt++) {
                final List<JSONArray> history = new CopyOnWriteArrayList<>();
                CCDocViewManager.getInstance().setDocHistory(new IDocView() {
                    @Override
                    public void setDocBackground(PageInfo pageInfo) {
                    }

                    @Override
                    public void drawContent(JSONObject message) {
                    }

                    @Override
                    public void drawContent(JSONArray message) {
                        history.add(message);
                    }

                    @Override
                    public void clear() {
                    }
                }, null);
                waitFor("the document history", new Condition() {
                    @Override
                    public boolean met() {
                        return !history.isEmpty();
                    }
                });
                // Only the first array delivered in a round is scanned. If several entries match,
                // the last one wins.
                for (int i = 0; i < history.get(0).length(); i++) {
                    if (history.get(0).getJSONObject(i).getString("drawid").equals(drawId)) {
                        line = history.get(0).getJSONObject(i);
                    }
                }
            }
            if (line == null) {
                throw new AssertionError("the line is not in the document history");
            }
            System.out.println("setDocHistory: line " + line.getString("drawid") + " with "
                    + line.getJSONArray("draw").length() + " points, by " + line.getString("viewername"));

            Result<Void> leave = new Result<>();
            client.leave(leave);
            leave.await("leave");
            // The socket is disconnected only after leave has succeeded.
            client.disconnectSocket();
            System.out.println("leave: left room " + roomId);
        } finally {
            server.stop();
        }
    }

    /**
     * Linear scan of the offered streams; returns null while our stream has not been offered yet.
     */
    private static CCStream ownStream(List<CCStream> offered, String streamId) {
        for (CCStream stream : offered) {
            if (stream.getStreamId().equals(streamId)) {
                return stream;
            }
        }
        return null;
    }

    /** True once the room context lists a user speaking with this stream. */
    private static boolean speaking(CCAtlasClient client, String streamId) {
        // Null before the room context arrives, which counts as not speaking.
        ArrayList<CCUser> users = client.getUserList();
        if (users == null) {
            return false;
        }
        for (CCUser user : users) {
            if (streamId.equals(user.getStreamId())) {
                return true;
            }
        }
        return false;
    }
}
