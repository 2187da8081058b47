/*
 * Drives two ConferenceClient instances against a RoomServer that is started fresh for each test,
 * and joins with tokens fetched from the room API over HTTP. Each client call reports to an
 * Answer: ok() waits for success, and refused() waits for completion and returns the error text.
 * The Events observers record callbacks as strings, and tests poll for those strings with
 * Classroom.waitFor. Clients and streams made in a test are kept in lists so that tearDown leaves,
 * closes and stops the server even when an assertion failed midway.
 */
package com.intel.webrtc.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.Classroom;
import com.bokecc.stub.server.RoomServer;
import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.LocalCameraStreamParameters;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.TestCameras;
import com.intel.webrtc.base.WoogeenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conference client used directly, by two participants of one room. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceClientTest {
    private RoomServer server;
    private String roomId;
    /**
     * Every client made through client(); tearDown makes each one leave.
     */
    private final List<ConferenceClient> clients = new ArrayList<>();
    /**
     * Local streams to close in tearDown, after the clients have left.
     */
    private final List<Stream> streams = new ArrayList<>();

    /** The answer of one ConferenceClient call, which comes on a thread of its own. */
    public static final class Answer<T> extends Classroom.Result<T> implements ActionCallback<T> {
        @Override
        public void onFailure(WoogeenException e) {
            // A null exception still becomes the text "null", so on failure error is never left
            // null, which refused() relies on.
            error = e == null ? "null" : e.getMessage();
            done = true;
        }
    }

    /** What one participant's observer heard, one line per event. */
    private static final class Events implements ConferenceClient.ConferenceClientObserver {
        /**
         * A copy-on-write list, because observer callbacks arrive on client threads while the test
         * thread reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        void await(String event) throws Exception {
            // Lines must match exactly, for example "added " followed by the stream id.
            Classroom.waitFor(() -> seen.contains(event));
        }

        @Override
        public void onServerDisconnected() {
            seen.add("disconnected");
        }

        @Override
        public void onStreamAdded(RemoteStream stream) {
            seen.add("added " + stream.getId());
        }

        @Override
        public void onStreamRemoved(RemoteStream stream) {
            seen.add("removed " + stream.getId());
        }

        @Override
        public void onStreamError(Stream stream, WoogeenException error) {
            seen.add("error " + stream.getId());
        }

        @Override
        public void onUserJoined(User user) {
            seen.add("joined " + user.getId());
        }

        @Override
        public void onUserLeft(User user) {
            seen.add("left " + user.getId());
        }

        @Override
        public void onMessageReceived(String senderId, String message, boolean isBroadcast) {
            // isBroadcast is part of the line, so tests can tell a room-wide send (true) from a
            // send to one user (false).
            seen.add("message " + senderId + " " + message + " " + isBroadcast);
        }
    }

    /** One call with its callback (raw, so that a lambda fits every callback type). */
    @SuppressWarnings("rawtypes")
    private interface Call {
        /**
         * The raw Answer lets one lambda serve callbacks of any result type; ok() gets the type
         * back through an unchecked cast.
         */
        void run(Answer callback) throws Exception;
    }

    /** The conference token the room API's join answers for a new account of the room. */
    public static String atlasToken(RoomServer server, String roomId, String account) throws Exception {
        // Opens a session for the account on the stub server, posts it to api/room/join and reads
        // data.live.atlas_token from the JSON reply; getJSONObject and getString throw if the
        // reply lacks that shape.
        String session = server.openSession(roomId, account, 1, account);
        Request join = new Request.Builder().url(server.baseUrl() + "api/room/join")
                .post(new FormBody.Builder().add("sessionid", session).add("userid", account).build())
                .build();
        // try-with-resources closes the HTTP response once its body has been read.
        try (Response response = new OkHttpClient().newCall(join).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data")
                    .getJSONObject("live").getString("atlas_token");
        }
    }

    @Before
    public void setUp() throws Exception {
        TestCameras.register();
        // Gives the library an Android context before any client or stream is created.
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        // A fresh server and room for each test, so no room state carries over between tests.
        server = RoomServer.start();
        roomId = server.createRoom("Conference", null);
    }

    @After
    public void tearDown() {
        for (ConferenceClient client : clients) {
            // A null callback, since nothing waits for the result during teardown.
            client.leave(null);
        }
        for (Stream stream : streams) {
            stream.close();
        }
        server.stop();
    }

    /**
     * T is inferred from the caller's assignment target, so a type mismatch would surface as a
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T> T ok(Call call) throws Exception {
        Answer<T> answer = new Answer<>();
        call.run(answer);
        return answer.await();
    }

    /**
     * Waits only for done, then fails the test if the call left error null, meaning it succeeded;
     * the message is returned for an exact comparison.
     */
    private static String refused(Call call) throws Exception {
        Answer<Object> answer = new Answer<>();
        call.run(answer);
        Classroom.waitFor(() -> answer.done);
        assertNotEquals("succeeded", null, answer.error);
        return answer.error;
    }

    /**
     * The client is listed for tearDown before it is used, so a failing test still leaves the
     * room.
     */
    private ConferenceClient client(Events events) {
        ConferenceClient client = new ConferenceClient(new ConferenceClientConfiguration());
        client.addObserver(events);
        clients.add(client);
        return client;
    }

    /**
     * Each join uses a fresh token for the account and returns the joined User.
     */
    private User join(ConferenceClient client, String account) throws Exception {
        String token = atlasToken(server, roomId, account);
        return ok(cb -> client.join(token, cb));
    }

    private static RemoteStream remote(ConferenceClient client, String id) {
        // Linear search of the current remote streams; it returns null when the id is not listed
        // yet, which callers poll on.
        for (RemoteStream stream : client.getRemoteStreams()) {
            if (stream.getId().equals(id)) {
                return stream;
            }
        }
        return null;
    }

    private static RemoteMixedStream mixed(ConferenceClient client) {
        // Returns the first mixed stream, or null; tests call it right after join and expect it to
        // be listed by then.
        for (RemoteStream stream : client.getRemoteStreams()) {
            if (stream instanceof RemoteMixedStream) {
                return (RemoteMixedStream) stream;
            }
        }
        return null;
    }

    @Test
    public void joinPublishSubscribeAndLeave() throws Exception {
        Events seenByA = new Events();
        ConferenceClient a = client(seenByA);
        ConferenceClient b = client(new Events());
        join(a, "a");
        RemoteMixedStream mix = mixed(a);
        // The test expects the mixed stream to offer exactly two resolutions.
        assertEquals(2, mix.getSupportedResolutions().size());
        User bob = join(b, "b");
        // a hears of b's join before anything is published.
        seenByA.await("joined " + bob.getId());

        LocalCameraStream camera = new LocalCameraStream(new LocalCameraStreamParameters(true, true, false));
        streams.add(camera);
        ok(cb -> b.publish(camera, cb));
        // a must see the stream added before remote() can find it.
        seenByA.await("added " + camera.getId());
        RemoteStream remote = remote(a, camera.getId());
        SubscribeOptions videoOnly = new SubscribeOptions();
        videoOnly.setHasAudio(false);
        // subscribe answers with the same RemoteStream object it was given, which then carries a
        // media stream.
        assertSame(remote, ok(cb -> a.subscribe(remote, videoOnly, cb)));
        // With audio turned off, only a video track exists, and its id is the stream id followed
        // by "-video".
        assertEquals(camera.getId() + "-video", remote.getMediaStream().videoTracks.get(0).id());
        assertTrue(remote.getMediaStream().audioTracks.isEmpty());
        SubscribeOptions large = new SubscribeOptions();
        // 1280x720 must be among the mixed stream's supported resolutions; 320x240 is refused in
        // the refusals test.
        large.setResolution(1280, 720);
        large.setVideoQualityLevel(SubscribeOptions.VideoQualityLevel.BEST_QUALITY);
        ok(cb -> a.subscribe(mix, large, cb));
        assertEquals(1, mix.getMediaStream().videoTracks.size());

        ExternalStream rtsp = new ExternalStream("rtsp://127.0.0.1/b", true, false);
        // A second stream published by the same client while the camera stays published.
        ok(cb -> b.publish(rtsp, cb));
        seenByA.await("added " + rtsp.getId());
        // The streams are unpublished one at a time, each confirmed through a's observer before b
        // leaves.
        ok(cb -> b.unpublish(rtsp, cb));
        seenByA.await("removed " + rtsp.getId());
        ok(cb -> b.unpublish(camera, cb));
        seenByA.await("removed " + camera.getId());
        ok(b::leave);
        seenByA.await("left " + bob.getId());
        ok(a::leave);
        // After leaving, a keeps neither remote streams nor users.
        assertTrue(a.getRemoteStreams().isEmpty() && a.getUsers().isEmpty());
    }

    @Test
    public void messagesRecorderAndMixedLayout() throws Exception {
        Events seenByA = new Events();
        Events seenByB = new Events();
        ConferenceClient a = client(seenByA);
        ConferenceClient b = client(seenByB);
        User alice = join(a, "a");
        User bob = join(b, "b");
        // b hears a send without a target as a broadcast (true) and a send to bob's id as not a
        // broadcast (false).
        ok(cb -> a.send("hello all", cb));
        seenByB.await("message " + alice.getId() + " hello all true");
        ok(cb -> a.send("hello bob", bob.getId(), cb));
        seenByB.await("message " + alice.getId() + " hello bob false");
        // The sender's own observer hears neither message.
        assertFalse(seenByA.seen.toString().contains("message"));

        // The recorder starts with default options; stopping it by the returned id must echo that
        // same id.
        RecordAck started = ok(a::startRecorder);
        RecordOptions stop = new RecordOptions();
        stop.setRecorderId(started.getRecorderId());
        RecordAck stopped = ok(cb -> a.stopRecorder(stop, cb));
        assertEquals(started.getRecorderId(), stopped.getRecorderId());

        RemoteMixedStream mix = mixed(a);
        List<String> changes = new CopyOnWriteArrayList<>();
        // The cast picks the mixed-stream observer type for the lambda; each layout notification
        // adds one entry.
        mix.addObserver((RemoteMixedStream.RemoteMixedStreamObserver) () -> changes.add("layout"));
        ExternalStream rtsp = new ExternalStream("rtsp://127.0.0.1/b", true, true);
        ok(cb -> b.publish(rtsp, cb));
        // b mixes its external stream into its own copy of the mixed stream; a's copy must then
        // show a single region holding that stream.
        ok(cb -> b.mix(rtsp, Collections.singletonList(mixed(b)), cb));
        Classroom.waitFor(() -> mix.getCurrentRegions().size() == 1
                && mix.getCurrentRegions().get(0).getStreamId().equals(rtsp.getId()));
        // Exactly one layout notification reached a's observer for that change.
        assertEquals(1, changes.size());
    }

    @Test
    public void reconnectionTicketResumesTheSession() throws Exception {
        Events seenByA = new Events();
        Events seenByB = new Events();
        ConferenceClient a = client(seenByA);
        ConferenceClient b = client(seenByB);
        User alice = join(a, "a");
        join(b, "b");
        // Closes the room's conference sockets on the server side, so both clients have to
        // reconnect.
        server.dropConferenceSockets(roomId);

        // both log in again with their tickets as the same users: a message gets through again,
        // sent anew until both are back (one sent in between may be lost or missed)
        long end = System.currentTimeMillis() + Classroom.TIMEOUT_MS;
        // The latest attempt and its start time; a new send starts when none exists yet, when the
        // last one finished, or when it has been pending over 1000 ms, so a send lost during
        // reconnection cannot stall the loop until the deadline.
        Answer<Void> sent = null;
        long sentAt = 0;
        while (!seenByB.seen.contains("message " + alice.getId() + " back true")) {
            assertTrue("not back in time", System.currentTimeMillis() < end);
            if (sent == null || sent.done || System.currentTimeMillis() - sentAt > 1000) {
                sent = new Answer<>();
                sentAt = System.currentTimeMillis();
                a.send("back", sent);
            }
            Thread.sleep(50);
        }
        // Reconnection must be silent: neither observer may have heard of a disconnect.
        assertFalse(seenByA.seen.contains("disconnected") || seenByB.seen.contains("disconnected"));
        ok(a::leave);
    }

    @Test
    public void refusalsOfPublishSubscribeAndOutputs() throws Exception {
        ConferenceClient a = client(new Events());
        ExternalStream rtsp = new ExternalStream("rtsp://127.0.0.1/a", true, true);
        // Expected text for any call made while not connected, both before join and after leave.
        String disconnected = "Wrong room state: DISCONNECTED, expected: CONNECTED";
        assertEquals(disconnected, refused(cb -> a.publish(rtsp, cb)));
        assertEquals(disconnected, refused(cb -> a.addExternalOutput("rtmp://127.0.0.1/out", cb)));
        // An empty token fails with its own message.
        assertEquals("Invalid token.", refused(cb -> a.join("", cb)));
        join(a, "a");
        // A second join is refused by room state, even with a valid fresh token.
        assertEquals("Wrong room state: CONNECTED, expected: DISCONNECTED",
                refused(cb -> a.join(atlasToken(server, roomId, "a"), cb)));

        assertEquals("Cannot publish a null or unpublishing stream.", refused(cb -> a.publish(null, cb)));
        assertEquals("Cannot publish a null stream or without a url.",
                refused(cb -> a.publish(new ExternalStream(null, true, true), cb)));
        // Unpublishing a stream that was never published is refused.
        assertEquals("Stream is invalid.", refused(cb -> a.unpublish(rtsp, cb)));
        ok(cb -> a.publish(rtsp, cb));
        // Once the first publish has succeeded, publishing the same stream again is refused.
        assertEquals("Cannot publish a published stream.", refused(cb -> a.publish(rtsp, cb)));

        // a must see its own published stream listed among the remote streams before it can be
        // looked up.
        Classroom.waitFor(() -> remote(a, rtsp.getId()) != null);
        RemoteStream plain = remote(a, rtsp.getId());
        RemoteMixedStream mix = mixed(a);
        SubscribeOptions large = new SubscribeOptions();
        large.setResolution(1280, 720);
        // Resolution options are accepted only for the mixed stream.
        assertEquals("Can't set resolution option for a non-mixed stream.",
                refused(cb -> a.subscribe(plain, large, cb)));
        SubscribeOptions odd = new SubscribeOptions();
        odd.setResolution(320, 240);
        // 320x240 is not among the mixed stream's supported resolutions.
        assertEquals("Resolution is not supported.", refused(cb -> a.subscribe(mix, odd, cb)));
        SubscribeOptions nothing = new SubscribeOptions();
        nothing.setHasAudio(false);
        nothing.setHasVideo(false);
        assertEquals("Can't subscribe a stream without video and audio.",
                refused(cb -> a.subscribe(mix, nothing, cb)));
        assertEquals("Stream or subscribe option is null.", refused(cb -> a.subscribe(mix, null, cb)));
        // mix has not been subscribed successfully yet, so unsubscribing it is refused.
        assertEquals("Invalid remote stream.", refused(cb -> a.unsubscribe(mix, cb)));
        // the options of the refused subscribe don't stay for a later one without options
        assertSame(mix, ok(cb -> a.subscribe(mix, cb)));

        // An empty URL counts as no target.
        assertEquals("Target URL is NULL.", refused(cb -> a.addExternalOutput("", cb)));
        ok(cb -> a.addExternalOutput("rtmp://127.0.0.1/out", cb));
        // Adding the same output URL a second time is refused by the server; only the prefix of
        // the message is fixed.
        assertTrue(refused(cb -> a.addExternalOutput("rtmp://127.0.0.1/out", cb))
                .startsWith("Server replied with error message:"));
        assertEquals("serverUrl is invalid.", refused(cb -> a.removeExternalOutput(null, cb)));

        ok(a::leave);
        // After leave, subscribe reports the disconnected state again.
        assertEquals(disconnected, refused(cb -> a.subscribe(mix, new SubscribeOptions(), cb)));
    }
}
