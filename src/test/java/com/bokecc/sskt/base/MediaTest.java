package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.exception.StreamException;
import com.bokecc.sskt.base.renderer.CCSurfaceRenderer;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.conference.ConferenceClient;
import com.intel.webrtc.conference.ConferenceClientTest;
import com.intel.webrtc.conference.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media of the room client against the stand-in server, as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Classroom room;
    private CCAtlasClient client;
    /**
     * These lists are filled from the client's stream callbacks while waitFor polls them from the
     * test thread.
     */
    private final List<CCStream> offered = new CopyOnWriteArrayList<>();
    private final List<CCStream> removed = new CopyOnWriteArrayList<>();
    /**
     * Created and joined on first use by publishOther, then reused by later calls; it leaves the
     * room in tearDown.
     */
    private ConferenceClient other;
    /**
     * The camera stream made by startClass. Tests pass it where a remote stream is required, to
     * check the "stream type is wrong" refusal.
     */
    private CCStream local;

    /** One call with its callback (raw, so that a lambda fits every callback type). */
    @SuppressWarnings("rawtypes")
    private interface Call {
        /**
         * A call takes the raw Result, so method references such as client::publish and lambdas
         * fit whatever callback type the client method declares.
         */
        void run(Classroom.Result callBack) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        room = Classroom.open();
        client = room.client;
        Classroom.listenForStreams(client, offered, removed);
    }

    @After
    public void tearDown() throws Exception {
        // Resets the barLey flag that barLeyModeTellsOnlyTheBarLeyObserver turns on, before the
        // room is closed.
        client.isBarLeyClass(false);
        if (other != null) {
            other.leave(null);
        }
        room.close();
    }

    /** The answer of one call: "ok", or "code message". */
    private static String answer(Call call) throws Exception {
        // Waits until the callback is done, then gives "ok" or the error text, for example "262
        // Live does not start".
        Classroom.Result<Object> result = new Classroom.Result<>();
        call.run(result);
        Classroom.waitFor(() -> result.done);
        return result.error == null ? "ok" : result.error;
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Call call) throws Exception {
        // Returns whatever result.await() yields. The type is fixed by the caller's context: a
        // CCStream for SubscribeStream, or a String for getRegion.
        Classroom.Result<T> result = new Classroom.Result<>();
        call.run(result);
        return result.await();
    }

    private static String refused(Call call) throws Exception {
        String answer = answer(call);
        assertNotEquals("ok", answer);
        return answer;
    }

    /** The id of the stream a subscribe answers, or the refusal. */
    private static CCStream find(List<CCStream> streams, String id) {
        // A linear search by stream id that returns null when no stream matches. Each listed
        // stream must have a non-null id, since equals is called on it.
        for (CCStream stream : streams) {
            if (stream.getStreamId().equals(id)) {
                return stream;
            }
        }
        return null;
    }

    private CCUser speaker(String streamId) {
        // Finds the user whose stream id matches. It stays null until the room's stream report
        // marks that user as speaking.
        for (CCUser user : client.getUserList()) {
            if (streamId.equals(user.getStreamId())) {
                return user;
            }
        }
        return null;
    }

    /** Joins as the presenter with a camera stream and starts the class. */
    private void startClass() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        local = client.createLocalStream(new LocalStreamConfig.LocalStreamConfigBuilder().build());
        ok(client::startLive);
    }

    /** Starts the class and publishes; returns the room's copy of the published stream. */
    private CCStream publishOwn() throws Exception {
        startClass();
        ok(client::publish);
        String id = client.getLocalStreamId();
        // Both conditions are awaited: the room must offer the stream, and the user list must show
        // us as its speaker.
        Classroom.waitFor(() -> find(offered, id) != null && speaker(id) != null);
        return find(offered, id);
    }

    @Test
    public void publishNeedsLiveIsReportedAndComesBackAsRemoteStream() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        client.createLocalStream(new LocalStreamConfig.LocalStreamConfigBuilder().build());
        // Publishing before startLive is refused with code 262.
        assertEquals("262 Live does not start", refused(client::publish));
        ok(client::startLive);
        ok(client::publish);
        String id = client.getLocalStreamId();
        Classroom.Result<Void> again = new Classroom.Result<>();
        // The second publish's error is read without waiting, because the refusal is set before
        // publish returns.
        client.publish(again);
        assertEquals("262 already publish", again.error);

        // the stream report makes us the speaker; the room offers our stream, not the mixed one
        Classroom.waitFor(() -> find(offered, id) != null && speaker(id) != null);
        CCStream own = find(offered, id);
        // Every offered stream must carry our id. This shows the mixed stream is never offered to
        // the normal listener.
        for (CCStream stream : offered) {
            assertEquals(id, stream.getStreamId());
        }
        assertTrue(own.isRemoteIsLocal() && own.hasVideo() && own.hasAudio());
        assertEquals(CCStream.REMOTE_NORMAL, own.getStreamType());
        assertEquals(client.getUserIdInPusher(), speaker(id).getUserId());
        assertEquals(CCAtlasClient.LIANMAI_STATUS_MAI_ING, speaker(id).getLianmaiStatus());

        ok(client::unpublish);
        // After unpublishing, the stream must be removed and our user must no longer be the
        // speaker of it.
        Classroom.waitFor(() -> find(removed, id) != null && speaker(id) == null);
        assertEquals("262 No stream has been published yet", refused(client::unpublish));
    }

    @Test
    public void barLeyModeTellsOnlyTheBarLeyObserver() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        List<CCStream> barLeyStreams = new CopyOnWriteArrayList<>();
        client.setOnBarLeyClientObserver(new CCAtlasClient.OnBarLeyClientObserver() {
            @Override
            public void onServerDisconnected() {
            }

            @Override
            public void onStreamAdded(CCStream stream) {
                events.add("added " + stream.getStreamId());
                barLeyStreams.add(stream);
            }

            @Override
            public void onStreamRemoved(CCStream stream) {
                events.add("removed " + stream.getStreamId());
            }

            @Override
            public void onStreamError(String streamId, String error) {
            }
        });
        // BarLey mode is turned on before the class starts, so the publish below is reported only
        // to the barLey observer.
        client.isBarLeyClass(true);
        startClass();
        ok(client::publish);
        String id = client.getLocalStreamId();
        Classroom.waitFor(() -> events.contains("added " + id) && speaker(id) != null);
        // the barLey observer's stream is subscribed like any other
        CCStream subscribed = ok(cb -> client.SubscribeStream(find(barLeyStreams, id), cb));
        assertEquals(id, subscribed.getStreamId());
        ok(client::unpublish);
        Classroom.waitFor(() -> events.contains("removed " + id));
        // The normal stream listener must have seen neither the addition nor the removal.
        assertTrue(offered.isEmpty() && removed.isEmpty());
    }

    @Test
    public void subscribePauseAndPlayUnsubscribe() throws Exception {
        CCStream own = publishOwn();
        // Pausing is refused with 257 before subscribing. The first subscribe then returns the
        // very same object.
        assertEquals("257 invalid stream.", refused(cb -> client.pauseVideo(own, cb)));
        assertSame(own, ok(cb -> client.SubscribeStream(own, cb)));
        assertEquals("257 Already subscribed this stream.", refused(cb -> client.SubscribeStream(own, cb)));
        ok(cb -> client.pauseAudio(own, cb));
        ok(cb -> client.playAudio(own, cb));
        ok(cb -> client.pauseVideo(own, cb));
        ok(cb -> client.playVideo(own, cb));
        // The local camera stream is not a remote stream, so pausing it is refused with 258.
        assertEquals("258 stream type is wrong", refused(cb -> client.pauseAudio(local, cb)));

        ok(cb -> client.unSubscribeStream(own, cb));
        // subscribed again, it comes back as the stream newly built
        CCStream again = ok(cb -> client.SubscribeStream(own, cb));
        assertEquals(own.getStreamId(), again.getStreamId());
        ok(cb -> client.pauseAudio(again, cb));
    }

    @Test
    public void anAudioOnlyStreamReachesTheRoomWithoutVideo() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        client.createLocalStream(new LocalStreamConfig.LocalStreamConfigBuilder().hasVideo(false).build());
        ok(client::startLive);
        ok(client::publish);
        String id = client.getLocalStreamId();
        Classroom.waitFor(() -> find(offered, id) != null);
        CCStream own = find(offered, id);
        assertTrue(own.hasAudio());
        assertFalse(own.hasVideo());
    }

    /** A stream of another conference client in the room, with the attributes an app's would have, or none. */
    private ExternalStream publishOther(String url, boolean withAttributes) throws Exception {
        if (other == null) {
            // Joins with an atlas token for this room and the user "other". This happens only on
            // the first call; later calls reuse the client.
            other = new ConferenceClient(null);
            ConferenceClientTest.Answer<User> joined = new ConferenceClientTest.Answer<>();
            other.join(ConferenceClientTest.atlasToken(room.server, room.roomId, "other"), joined);
            joined.await();
        }
        ExternalStream camera = new ExternalStream(url, true, true);
        // Sets the userid, video and audio attributes an app's stream would carry. A stream
        // published without them is the bare case.
        if (withAttributes) {
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("userid", "other");
            attributes.put("video", "true");
            attributes.put("audio", "true");
            camera.setAttributes(attributes);
        }
        ConferenceClientTest.Answer<Void> published = new ConferenceClientTest.Answer<>();
        other.publish(camera, published);
        published.await();
        return camera;
    }

    @Test
    public void aStreamWithoutAttributesLeavesQuietly() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler so that an uncaught exception on any thread is collected
        // instead of lost. The finally block restores it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ExternalStream bare = publishOther("rtsp://127.0.0.1/bare", false);
            ExternalStream camera = publishOther("rtsp://127.0.0.1/other", true);
            // Only the camera stream is awaited, because the bare stream is expected never to be
            // offered.
            Classroom.waitFor(() -> find(offered, camera.getId()) != null);
            for (ExternalStream stream : new ExternalStream[]{bare, camera}) {
                ConferenceClientTest.Answer<Void> unpublished = new ConferenceClientTest.Answer<>();
                other.unpublish(stream, unpublished);
                unpublished.await();
            }
            Classroom.waitFor(() -> find(removed, camera.getId()) != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The stream without attributes must leave without any crash, and only the camera stream
        // may be reported as removed.
        assertEquals("[]", crashes.toString());
        assertEquals(1, removed.size());
    }

    @Test
    public void streamOfAUserWhoIsNotSpeakingIsRefused() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        ExternalStream camera = publishOther("rtsp://127.0.0.1/other", true);
        Classroom.waitFor(() -> find(offered, camera.getId()) != null);
        CCStream stream = find(offered, camera.getId());

        // no stream report made its user a speaker, so the subscription is refused and dropped
        assertEquals("257 没有找到该用户", refused(cb -> client.SubscribeStream(stream, cb)));
        // The refused subscription is expected to be dropped, so the stats request then finds no
        // peer connection. The loop polls for this because the drop may come after the refusal.
        Classroom.waitFor(() -> answer(cb -> client.getConnectionStats(stream, cb))
                .equals("257 There is no peerconnection channel to get statistics of the stream"));
    }

    @Test
    public void mixSetAndGetRegionUnmix() throws Exception {
        startClass();
        // Mixing is refused with 257 while our stream is not yet published.
        assertEquals("257 localStream is not published yet.", refused(client::mix));
        ok(client::publish);
        String id = client.getLocalStreamId();
        Classroom.waitFor(() -> find(offered, id) != null);
        CCStream own = find(offered, id);

        ok(client::mix);
        // Once mixed, our stream reports region "1". After unmix, getRegion is refused because the
        // stream is no longer in the mix.
        assertEquals("1", ok(cb -> client.getRegion(own, cb)));
        ok(cb -> client.setRegion(own, cb));
        assertEquals("258 stream type is wrong", refused(cb -> client.setRegion(local, cb)));
        ok(client::unmix);
        assertEquals("257 stream " + id + " is not in the mixed stream",
                refused(cb -> client.getRegion(own, cb)));
    }

    @Test
    public void externalOutputsOfTheRoom() throws Exception {
        room.join(CCAtlasClient.PRESENTER);
        String url = "rtmp://127.0.0.1/live/room";
        ok(cb -> client.addExternalOutput(url, cb));
        // Adding the same rtmp url twice is refused with 257, and so is updating it after it has
        // been removed.
        assertTrue(refused(cb -> client.addExternalOutput(url, cb)).startsWith("257 "));
        ok(cb -> client.updateExternalOutput(url, cb));
        ok(cb -> client.removeExternalOutput(url, cb));
        assertTrue(refused(cb -> client.updateExternalOutput(url, cb)).startsWith("257 "));
        Classroom.Result<Void> http = new Classroom.Result<>();
        // An http url is refused with 261 before the call returns, which is why the error is read
        // without waiting.
        client.addExternalOutput("http://127.0.0.1/live/room", http);
        assertEquals("261 serverUrl is wrong", http.error);
    }

    @Test
    public void statsAndRenderersOfASubscribedStream() throws Exception {
        CCStream own = publishOwn();
        SubscribeRemoteStream entry = null;
        // Finds the client's entry for our own stream. If several entries match, the last match is
        // kept.
        for (SubscribeRemoteStream s : client.mNotifyRemoteStreams) {
            if (own.getStreamId().equals(s.getStreamId())) {
                entry = s;
            }
        }
        // An effectively final copy, so the lambdas below can use it.
        SubscribeRemoteStream offer = entry;
        CCSurfaceRenderer view = new CCSurfaceRenderer(RuntimeEnvironment.getApplication());
        // nothing to show before subscribing, nor without a stream
        assertThrows(StreamException.class, () -> offer.attach(view));
        assertThrows(StreamException.class, () -> new SubscribeRemoteStream().attach(view));
        assertEquals("257 There is no peerconnection channel to get statistics of the stream",
                refused(cb -> client.getConnectionStats(own, cb)));

        ok(cb -> client.SubscribeStream(own, cb));
        ConnectionStatsWrapper stats = ok(cb -> client.getConnectionStats(own, cb));
        List<String> tracks = new ArrayList<>();
        // Each track is reduced to "class codec trackId" and the list is sorted, so the order of
        // the tracks does not matter. We expect opus audio with track id id-audio and VP8 video
        // with track id id-video.
        for (ConnectionStatsWrapper.MediaTrackStats track : stats.trackStatses) {
            tracks.add(track.getClass().getSimpleName() + " " + track.codecName + " " + track.trackId);
        }
        tracks.sort(null);
        String id = own.getStreamId();
        assertEquals("[AudioReceiverMediaTrackStats opus " + id + "-audio, VideoReceiverMediaTrackStats VP8 "
                + id + "-video]", tracks.toString());

        offer.attach(view);
        offer.detach(view);
        // Detaching the same view twice throws on the second call. The detach() with no argument
        // also removes the view, so the detach(view) after it throws as well.
        assertThrows(StreamException.class, () -> offer.detach(view));
        offer.attach(view);
        offer.detach();
        assertThrows(StreamException.class, () -> offer.detach(view));
    }
}
