/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * It negotiates by SDP text only (offers as the project's SDP contract says) and connects at once
 * on loopback once both descriptions are set; no media is carried. Observer callbacks run on one
 * thread of its own, never inline.
 */
package org.webrtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Offer, answer and connection state come here from SDP text alone, with a fixed codec list and
 * its own stream and sender bookkeeping, where the library hands them to its native engine.
 * Statistics are assembled from the video tracks' own counters and the negotiated SDP, with most
 * figures fixed at zero, unlike the library's measured values.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";

    /**
     * The library's gathering enum also has NEW; here gathering is only ever reported as
     * GATHERING, then COMPLETE.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * The library's enum also has COMPLETED, FAILED and DISCONNECTED, so no failure or drop of the
     * connection can be reported here.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    /**
     * The library also has the provisional-answer states and CLOSED; here a set description moves
     * only among these three.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final String[] KINDS = {"audio", "video"};
    // Payload type, kind and rtpmap of every codec offered, in preference order.
    private static final String[][] CODECS = {
        {"111", "audio", "opus/48000/2"}, {"0", "audio", "PCMU/8000"}, {"8", "audio", "PCMA/8000"},
        {"96", "video", "VP8/90000"}, {"98", "video", "VP9/90000"}, {"100", "video", "H264/90000"}};
    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    // close() waits this long for its CLOSED callback to run on the callback thread.
    private static final int CLOSE_WAIT_SECONDS = 3;

    private final Observer observer;
    private final int port = nextPort.getAndIncrement();
    private final long sessionId = new Random().nextLong() & Long.MAX_VALUE;
    private volatile Thread callbackThread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PeerConnection-" + port);
        thread.setDaemon(true);
        callbackThread = thread;
        return thread;
    });
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final List<RtpSender> senders = new ArrayList<RtpSender>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final List<DataChannel> dataChannels = new ArrayList<DataChannel>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long connectedAtMs;
    private long sentBytesAtConnect;
    private volatile boolean closed = false;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    // One m-section of a description.
    private static class Section {
        String kind;
        final List<String> payloads = new ArrayList<String>();
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<String[]>();
        final Map<String, String> rtpmaps = new HashMap<String, String>();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<Section>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                section = new Section();
                section.kind = parts[0];
                for (int i = 3; i < parts.length; i++) {
                    section.payloads.add(parts[i]);
                }
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                if (parts.length == 2) {
                    section.msids.add(parts);
                }
            } else if (line.startsWith("a=rtpmap:") && line.indexOf(' ') > 9) {
                section.rtpmaps.put(line.substring(9, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            }
        }
        return sections;
    }

    private static String rtpmap(String payload, Map<String, String> rtpmaps) {
        if (rtpmaps != null && rtpmaps.containsKey(payload)) {
            return rtpmaps.get(payload);
        }
        for (String[] codec : CODECS) {
            if (codec[0].equals(payload)) {
                return codec[2];
            }
        }
        return null;
    }

    private static void appendSection(StringBuilder sdp, String kind, List<String> payloads,
            Map<String, String> rtpmaps, String direction, List<String[]> msids) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF");
        for (String payload : payloads) {
            sdp.append(' ').append(payload);
        }
        sdp.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=").append(direction).append("\r\n");
        for (String[] msid : msids) {
            sdp.append("a=msid:").append(msid[0]).append(' ').append(msid[1]).append("\r\n");
        }
        for (String payload : payloads) {
            String map = rtpmap(payload, rtpmaps);
            if (map != null) {
                sdp.append("a=rtpmap:").append(payload).append(' ').append(map).append("\r\n");
            }
        }
    }

    private String header() {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n";
    }

    // "label trackId" of every local track of this kind.
    private List<String[]> localMsids(String kind) {
        List<String[]> msids = new ArrayList<String[]>();
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) {
                msids.add(new String[] {stream.label(), track.id()});
            }
        }
        return msids;
    }

    private static boolean offersToReceive(MediaConstraints constraints, String kind) {
        if (constraints == null) {
            return false;
        }
        String key = kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<MediaConstraints.KeyValuePair>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key) && pair.getValue().equals("true")) {
                return true;
            }
        }
        return false;
    }

    private void post(Runnable task) {
        try {
            executor.execute(() -> {
                // Nothing is reported once the connection is closed.
                if (!closed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Closed, callback dropped");
        }
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder(header());
        for (String kind : KINDS) {
            List<String[]> msids = localMsids(kind);
            if (msids.isEmpty() && !offersToReceive(constraints, kind)) {
                continue;
            }
            List<String> payloads = new ArrayList<String>();
            for (String[] codec : CODECS) {
                if (codec[1].equals(kind)) {
                    payloads.add(codec[0]);
                }
            }
            appendSection(sdp, kind, payloads, null, msids.isEmpty() ? "recvonly" : "sendrecv", msids);
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /**
     * Answers the remote offer section by section with its first payload type, sending where the
     * offer receives and this side has tracks of that kind.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints argument is ignored here, unlike in the library.
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("No remote offer to answer."));
            return;
        }
        StringBuilder sdp = new StringBuilder(header());
        for (Section offered : parse(remoteDescription.description)) {
            boolean offerSends = offered.direction.equals("sendrecv") || offered.direction.equals("sendonly");
            boolean offerReceives = offered.direction.equals("sendrecv") || offered.direction.equals("recvonly");
            List<String[]> msids = offerReceives ? localMsids(offered.kind) : new ArrayList<String[]>();
            String direction;
            if (msids.isEmpty()) {
                direction = offerSends ? "recvonly" : "inactive";
            } else {
                direction = offerSends ? "sendrecv" : "sendonly";
            }
            List<String> payloads = offered.payloads.isEmpty()
                    ? offered.payloads : offered.payloads.subList(0, 1);
            appendSection(sdp, offered.kind, payloads, offered.rtpmaps, direction, msids);
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    private synchronized void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        if (sdp == null || sdp.description == null) {
            post(() -> sdpObserver.onSetFailure("Null session description."));
            return;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        SignalingState state = sdp.type != SessionDescription.Type.OFFER ? SignalingState.STABLE
                : local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        if (state != signalingState) {
            signalingState = state;
            post(() -> observer.onSignalingChange(state));
        }
        boolean negotiated = state == SignalingState.STABLE && localDescription != null
                && remoteDescription != null;
        if (negotiated) {
            addRemoteStreams();
        }
        post(sdpObserver::onSetSuccess);
        if (negotiated && iceState == IceConnectionState.NEW) {
            connect();
        }
    }

    // Every section the remote side sends becomes, grouped by msid label, one remote stream.
    private void addRemoteStreams() {
        Map<String, MediaStream> added = new LinkedHashMap<String, MediaStream>();
        for (Section section : parse(remoteDescription.description)) {
            if (!section.direction.equals("sendrecv") && !section.direction.equals("sendonly")) {
                continue;
            }
            for (String[] msid : section.msids) {
                if (remoteStreams.containsKey(msid[0])) {
                    continue;
                }
                MediaStream stream = added.get(msid[0]);
                if (stream == null) {
                    stream = new MediaStream(msid[0]);
                    added.put(msid[0], stream);
                }
                if (section.kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(msid[1]));
                } else if (section.kind.equals("video")) {
                    stream.addTrack(new VideoTrack(msid[1], null));
                }
            }
        }
        for (MediaStream stream : added.values()) {
            remoteStreams.put(stream.label(), stream);
            post(() -> observer.onAddStream(stream));
        }
    }

    private void connect() {
        iceState = IceConnectionState.CONNECTED;
        connectedAtMs = System.currentTimeMillis();
        sentBytesAtConnect = sentVideoBytes();
        List<Section> sections = parse(localDescription.description);
        IceCandidate candidate = new IceCandidate(sections.isEmpty() ? "" : sections.get(0).kind, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        post(() -> observer.onIceCandidate(candidate));
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> observer.onIceConnectionReceivingChange(true));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        for (DataChannel channel : dataChannels) {
            post(channel::open);
        }
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate is ignored and reaches no transport; the result only tells whether a remote
     * description is set and the connection is still open.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && !closed;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        for (AudioTrack track : stream.audioTracks) {
            senders.add(new RtpSender(track));
        }
        for (VideoTrack track : stream.videoTracks) {
            senders.add(new RtpSender(track));
        }
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        if (!localStreams.remove(stream)) {
            return;
        }
        for (int i = senders.size() - 1; i >= 0; i--) {
            MediaStreamTrack track = senders.get(i).track();
            if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) {
                senders.remove(i);
            }
        }
        post(observer::onRenegotiationNeeded);
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The label and init arguments are ignored, so the channel carries no label or settings,
        // unlike the library's.
        DataChannel channel = new DataChannel();
        dataChannels.add(channel);
        if (iceState == IceConnectionState.CONNECTED) {
            post(channel::open);
        }
        return channel;
    }

    public synchronized List<RtpSender> getSenders() {
        return new ArrayList<RtpSender>(senders);
    }

    private long sentVideoBytes() {
        long bytes = 0;
        for (RtpSender sender : senders) {
            if (sender.track() instanceof VideoTrack) {
                bytes += ((VideoTrack) sender.track()).bytesPassed();
            }
        }
        return bytes;
    }

    // The codec of the first payload type the remote side lists for this kind.
    private String negotiatedCodec(String kind) {
        if (remoteDescription == null) {
            return "";
        }
        for (Section section : parse(remoteDescription.description)) {
            if (section.kind.equals(kind) && !section.payloads.isEmpty()) {
                String map = rtpmap(section.payloads.get(0), section.rtpmaps);
                return map == null ? "" : map.split("/")[0];
            }
        }
        return "";
    }

    private static StatsReport report(String id, String type, double timestamp, Object... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) namesAndValues[2 * i], String.valueOf(namesAndValues[2 * i + 1]));
        }
        return new StatsReport(id, type, timestamp, values);
    }

    private static String ssrc(MediaStreamTrack track) {
        // The SSRC here is the track id's hash with the sign bit cleared, so the same id always
        // gives the same value, while the library's engine assigns SSRCs itself.
        return String.valueOf(track.id().hashCode() & 0x7fffffff);
    }

    private StatsReport bandwidthReport(double now) {
        long elapsedMs = (long) now - connectedAtMs;
        // The send rate is counted from the video tracks' bytes since connect, e.g. 500000 bytes
        // over 2000 ms gives 500000 * 8000 / 2000 = 2000000 bits per second.
        long transmitBitrate = iceState == IceConnectionState.CONNECTED && elapsedMs > 0
                ? (sentVideoBytes() - sentBytesAtConnect) * 8000 / elapsedMs : 0;
        // A max bitrate set on the video encodings caps the send bandwidth.
        long cap = 0;
        for (RtpSender sender : senders) {
            if (sender.track() instanceof VideoTrack) {
                for (RtpParameters.Encoding encoding : sender.getParameters().encodings) {
                    cap += encoding.maxBitrateBps == null ? 0 : encoding.maxBitrateBps;
                }
            }
        }
        // Available send bandwidth here is the sum of the video encodings' max bitrates, or the
        // measured send rate when none is set, not a network estimate as in the library; receive
        // bandwidth and retransmit bitrate are always 0.
        return report("bweforvideo", "VideoBwe", now,
                "googAvailableSendBandwidth", cap > 0 ? cap : transmitBitrate,
                "googAvailableReceiveBandwidth", 0,
                "googTransmitBitrate", transmitBitrate,
                "googRetransmitBitrate", 0);
    }

    private StatsReport senderReport(MediaStreamTrack track, double now) {
        String id = "ssrc_" + ssrc(track) + "_send";
        String codec = negotiatedCodec(track.kind());
        if (track instanceof VideoTrack) {
            VideoTrack video = (VideoTrack) track;
            return report(id, "ssrc", now, "ssrc", ssrc(track), "mediaType", "video",
                    "googTrackId", track.id(), "googCodecName", codec,
                    "bytesSent", video.bytesPassed(), "packetsSent", video.framesPassed(), "packetsLost", 0,
                    "googFirsReceived", 0, "googPlisReceived", 0, "googNacksReceived", 0,
                    "googFrameWidthSent", video.frameWidth(), "googFrameHeightSent", video.frameHeight(),
                    "googFrameRateSent", video.frameRate(), "googRtt", 0, "googAdaptationChanges", 0,
                    "googCpuLimitedResolution", false, "googBandwidthLimitedResolution", false);
        }
        // A sent audio track reports zero bytes, packets and input level here, unlike the
        // library's measured counters.
        return report(id, "ssrc", now, "ssrc", ssrc(track), "mediaType", "audio",
                "googTrackId", track.id(), "googCodecName", codec,
                "bytesSent", 0, "packetsSent", 0, "packetsLost", 0, "googRtt", 0, "audioInputLevel", 0);
    }

    // No media arrives here, so a received track has its codec and nothing counted.
    private StatsReport receiverReport(MediaStreamTrack track, double now) {
        String id = "ssrc_" + ssrc(track) + "_recv";
        String codec = negotiatedCodec(track.kind());
        if (track instanceof VideoTrack) {
            return report(id, "ssrc", now, "ssrc", ssrc(track), "mediaType", "video",
                    "googTrackId", track.id(), "googCodecName", codec,
                    "bytesReceived", 0, "packetsReceived", 0, "packetsLost", 0,
                    "googFirsSent", 0, "googNacksSent", 0, "googPlisSent", 0,
                    "googFrameWidthReceived", 0, "googFrameHeightReceived", 0,
                    "googFrameRateReceived", 0, "googFrameRateOutput", 0, "googCurrentDelayMs", 0);
        }
        return report(id, "ssrc", now, "ssrc", ssrc(track), "mediaType", "audio",
                "googTrackId", track.id(), "googCodecName", codec,
                "bytesReceived", 0, "packetsReceived", 0, "packetsLost", 0,
                "googCurrentDelayMs", 0, "audioOutputLevel", 0);
    }

    /**
     * Reports a "VideoBwe" report and one "ssrc" report per sent and received track (only
     * the given track's when it is not null).
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<StatsReport>();
        reports.add(bandwidthReport(now));
        for (RtpSender sender : senders) {
            if (track == null || sender.track() == track) {
                reports.add(senderReport(sender.track(), now));
            }
        }
        for (MediaStream stream : remoteStreams.values()) {
            List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack received : tracks) {
                if (track == null || received == track) {
                    reports.add(receiverReport(received, now));
                }
            }
        }
        StatsReport[] result = reports.toArray(new StatsReport[0]);
        post(() -> statsObserver.onComplete(result));
        return true;
    }

    /**
     * Reports CLOSED and then nothing more. Like the native library it waits for that callback
     * to run on the callback thread (or runs it there directly when called from it).
     */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            iceState = IceConnectionState.CLOSED;
            for (DataChannel channel : dataChannels) {
                channel.close();
            }
        }
        Runnable report = () -> observer.onIceConnectionChange(IceConnectionState.CLOSED);
        if (Thread.currentThread() == callbackThread) {
            report.run();
        } else {
            try {
                executor.submit(report).get(CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                Log.e(TAG, "CLOSED callback failed", e.getCause());
            } catch (InterruptedException | TimeoutException e) {
                Log.w(TAG, "CLOSED callback did not finish: " + e);
            }
        }
        executor.shutdown();
    }

    /**
     * Unlike the library's dispose, this only closes: local streams, senders and data channels are
     * not disposed.
     */
    public void dispose() {
        close();
    }
}
