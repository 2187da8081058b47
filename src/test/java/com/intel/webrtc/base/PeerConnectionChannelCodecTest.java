/*
 * Checks that PeerConnectionChannel reorders the payload list of a created offer's m= lines by the
 * static audio and video codec settings, and that publish blocks until its stream has been added
 * on the peer connection thread. created() pushes a hand-built SDP through the channel's
 * SDPObserver, and the Channel subclass keeps what onCreateSuccesss receives, so each assertion
 * compares that kept text. The codec settings are static, so tearDown puts both back to null and
 * closes the channel after each test.
 */
package com.intel.webrtc.base;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Codec preference of publish and subscribe: a created offer reaches the channel with the preferred
 * codecs first in their m= lines (the answer then negotiates the first one). Publish waits for its
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionChannelCodecTest {
    /**
     * Session-level lines shared by every SDP here; expected strings are built from the same
     * pieces, so any change outside the m= payload lists fails the comparison.
     */
    private static final String HEAD = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
    /**
     * Media lines after m=audio, with rtpmaps for 111, 0 and 8 in the order the m= line lists
     * them; the block is reused unchanged in the expected text because only the m= line may
     * change.
     */
    private static final String AUDIO = "c=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n";
    /**
     * Same for video with 96, 98 and 100; only the m=video line is expected to change.
     */
    private static final String VIDEO = "c=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendrecv\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:100 H264/90000\r\n";
    /**
     * Both m= lines list payloads in rtpmap order, so a reorder shows only in the format list; for
     * example, preferring H264 (100) turns 96 98 100 into 100 96 98.
     */
    private static final String OFFER = HEAD + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\n" + AUDIO
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100\r\n" + VIDEO;

    /**
     * JUnit builds a new test object for each test method, so every test gets its own channel.
     */
    private final Channel channel = new Channel();

    @After
    public void tearDown() {
        // The preferences are static on PeerConnectionChannel and would carry over into the next
        // test if left set.
        PeerConnectionChannel.setVideoCodec(null);
        PeerConnectionChannel.setAudioCodec(null);
        channel.close();
    }

    @Test
    public void preferredCodecsMoveFirst() {
        PeerConnectionChannel.setVideoCodec(MediaCodec.VideoCodec.H264);
        PeerConnectionChannel.setAudioCodec(MediaCodec.AudioCodec.PCMA);
        // PCMA is payload 8, so 111 0 8 becomes 8 111 0; the other payloads keep their relative
        // order, and H264 (100) gives 100 96 98 the same way.
        assertEquals(HEAD + "m=audio 9 UDP/TLS/RTP/SAVPF 8 111 0\r\n" + AUDIO
                + "m=video 9 UDP/TLS/RTP/SAVPF 100 96 98\r\n" + VIDEO, created(OFFER));
        // The type passes through unchanged; only the description text is rewritten.
        assertEquals(SessionDescription.Type.OFFER, channel.created.type);

        // a codec the offer has no rtpmap for, or a kind it has no m= line for, changes nothing
        PeerConnectionChannel.setAudioCodec(MediaCodec.AudioCodec.ISAC);
        PeerConnectionChannel.setVideoCodec(null);
        assertEquals(OFFER, created(OFFER));
        PeerConnectionChannel.setVideoCodec(MediaCodec.VideoCodec.VP9);
        String audioOnly = HEAD + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\n" + AUDIO;
        assertEquals(audioOnly, created(audioOnly));
    }

    @Test
    public void publishReturnsOnceItsStreamIsAdded() throws Exception {
        // Camera entries must be present before the camera stream below is built.
        TestCameras.register();
        LocalCameraStream stream = new LocalCameraStream(new LocalCameraStreamParameters(true, false, false));
        // an offer is queued ahead of the stream, and the thread is held until publish waits
        channel.peerConnectionHandler.post(() -> {
            // The handler runs tasks in order, so the stream can only be added after this spin,
            // the queued offer and the 200 ms sleep; if publish returned without waiting, the
            // sender check below would run before the stream was added.
            while (channel.countDownLatch == null) {
                Thread.yield();
            }
        });
        channel.createOffer();
        channel.peerConnectionHandler.post(() -> {
            try {
                // The sleep widens the gap between publish starting to wait and its stream being
                // added, so a publish that returns early is caught.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        channel.publish(stream);
        // Exactly one sender shows that the stream's track was on the peer connection before
        // publish returned.
        assertEquals(1, channel.peerConnection.getSenders().size());
        stream.close();
    }

    /**
     * Calls the SDPObserver success path directly and returns the description that the channel
     * then handed to onCreateSuccesss.
     */
    private String created(String sdp) {
        channel.new SDPObserver().onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp));
        return channel.created.description;
    }

    /** The smallest concrete channel: it keeps the description it is handed. */
    private static final class Channel extends PeerConnectionChannel {
        /**
         * Last description handed to onCreateSuccesss; null until the first one arrives.
         */
        SessionDescription created;

        @Override public void onCreateSuccesss(SessionDescription sdp) { created = sdp; }
        @Override public void onPeerConnectionStatsReady(ConnectionStats stats) { }
        @Override public void onBufferedAmountChanges(long previousAmount) { }
        @Override public void onIceConnectionReceivingChanges(boolean receiving) { }
        @Override public void onDataChannelMessage(DataChannel.Buffer buffer) { }
        @Override public void onStateChanges() { }
        @Override public void onIceCandidates(IceCandidate candidate) { }
        @Override public void onSignalingChanges(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChanges(PeerConnection.IceConnectionState state) { }
        @Override public void onIceGatheringChanges(PeerConnection.IceGatheringState state) { }
        @Override public void onAddStreams(MediaStream stream) { }
        @Override public void onRemoveStreams(MediaStream stream) { }
        @Override public void onDataChannels(DataChannel dc) { }
        @Override public void onRenegotiationNeededs() { }
        @Override public void onSetSuccesss() { }
        @Override public void onCreateFailures() { }
        @Override public void onSetFailures() { }
        @Override public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType type) { }
    }
}
