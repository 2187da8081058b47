/*
 * Drives one WebRTC peer connection for a single conference stream, either publishing a local
 * stream or subscribing to a remote one, and relays its signaling through the socket client.
 * publish or subscribe creates an offer, and onCreateSuccesss stores and sends it. When the
 * server's answer arrives in onMessage, the stored offer is set as local description, and
 * onSetSuccesss then sets the answer as remote description. ICE candidates from either side are
 * queued until that point and then flushed. A network change triggers an ICE restart, postponed
 * until signaling is stable, and connection results go to the observer.
 */
package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.PeerConnectionChannel;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Manage WebRTC PeerConnection object and signalings.
 * There are two constructors, one for publishing, the other for
 * subscribing.
 */

class ConferencePeerConnectionChannel extends PeerConnectionChannel {
    private static final String TAG = "WooGeen-ConferencePeerConnectionChannel";

    /**
     * READY lets publish or subscribe start; CONNECTED is entered when ICE connects, and it stops
     * a later CLOSED from being reported as a failure.
     */
    private enum PCState {CONNECTED, READY};
    Stream stream = null;

    private SocketClient socketClient;
    private ConferencePeerConnectionChannelInterface observer;

    /**
     * Set only once the answer is applied; until then candidates from both sides are queued
     * instead of being added or sent.
     */
    private boolean remoteDescriptionSet = false;
    /**
     * Selects the observer callbacks: publish ones for a local stream, subscribe ones for a remote
     * stream.
     */
    private boolean isLocal;
    private PCState state;

    // Variables related with stats.
    private ActionCallback<ConnectionStats> statsCallback = null;

    /**
     * Last state seen by onSignalingChanges; it is null before the first change, and iceRestart
     * treats null as not stable.
     */
    private PeerConnection.SignalingState signalingState = null;
    /**
     * isRestartNeeded marks a restart postponed until signaling is STABLE; restartInProgress sends
     * the next onSetSuccesss back to setting the remote description.
     */
    private boolean isRestartNeeded = false;
    private boolean restartInProgress = false;
    // Interfaces
    interface ConferencePeerConnectionChannelInterface {
        public void onPublishSucceed(Stream stream);
        public void onPublishFailed(Stream stream, String message);
        public void onSubscribeSucceed(Stream stream);
        public void onSubscribeFailed(Stream stream, String message);
        public void onStreamError(Stream stream, String message);
    }

    /**
     * The created offer is set as local description only when the answer arrives, so both
     * descriptions are applied back to back.
     */
    private SessionDescription localDesc = null;
    private SessionDescription remoteDesc = null; // stored when answer received.

    /**
     * Publishing channel: audio and video presence are read from the local stream itself.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer,
                                    LocalStream stream) {
        this(socketClient, observer);
        this.isLocal = true;
        this.stream = stream;
        this.hasVideo = stream.hasVideo();
        this.hasAudio = stream.hasAudio();
    }

    /**
     * Subscribing channel: audio and video presence come from the caller, not from the remote
     * stream.
     */
    ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer,
                                    RemoteStream stream, boolean hasVideo, boolean hasAudio) {
        this(socketClient, observer);
        this.stream = stream;
        this.isLocal = false;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    private ConferencePeerConnectionChannel(SocketClient socketClient, ConferenceClient observer) {
        this.socketClient = socketClient;
        this.observer = observer;
        this.state = PCState.READY;
    }

    static void addIceServerInternal(PeerConnection.IceServer iceServer) {
        PeerConnectionChannel.addIceServer(iceServer);
    }

    static void setVideoCodecInternal(MediaCodec.VideoCodec videoCodec) {
        PeerConnectionChannel.setVideoCodec(videoCodec);
    }

    static void setAudioCodecInternal(MediaCodec.AudioCodec audioCodec) {
        PeerConnectionChannel.setAudioCodec(audioCodec);
    }

    String getStreamName() {
        return this.stream.getName();
    }

    String getStreamId() {
        return this.stream.getId();
    }

    /**
     * Bitrate caps applied in onSetSuccesss for a publishing stream; they stay at
     * Integer.MAX_VALUE unless publish supplies values.
     */
    private int maxVideoBw = Integer.MAX_VALUE, maxAudioBw = Integer.MAX_VALUE;

    /**
     * Does nothing outside READY. The caps are stored and the stream is handed to the base class
     * before the offer is created.
     */
    void publish(int maxVideoBw, int maxAudioBw) {
        if (this.state == PCState.READY) {
            this.maxVideoBw = maxVideoBw;
            this.maxAudioBw = maxAudioBw;
            super.publish((LocalStream)stream);
            createOffer();
        }
    }

    void subscribe() {
        if (this.state == PCState.READY)
            createOffer();
    }

    /**
     * The flag set here is picked up by onSignalingChanges once the state returns to STABLE.
     */
    private synchronized void iceRestart() {

        if (this.signalingState != PeerConnection.SignalingState.STABLE) {
            this.isRestartNeeded = true;
        }
        else {
            doIceRestart();
        }
    }

    /**
     * Adds the IceRestart constraint and builds a new offer; restartInProgress makes onSetSuccesss
     * set the new answer even though a remote description already exists.
     */
    private void doIceRestart()  {
        Log.d(TAG, "Ice restarting");
        restartInProgress = true;
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        super.createOffer();
    }

    @Override
    public void close() {
        Log.d(TAG, "StreamId=" + stream.getId()+ " dispose");
        super.close();
        this.stream = null;
        // Returning to READY lets publish or subscribe pass their state check again.
        this.changeState(PCState.READY);
    }

    /**
     * Only one stats request may be pending; a second call fails at once with onFailure(null)
     * until onPeerConnectionStatsReady clears the callback.
     */
    void getStats(ActionCallback<ConnectionStats> statsCallback) {
        if (this.statsCallback == null) {
            this.statsCallback = statsCallback;
            super.getStats();
        } else {
            Log.d(TAG, "Last getStats() is still under going, please try it later");
            statsCallback.onFailure(null);
        }
    }

    /**
     * Handles server signaling for this stream; a malformed message is printed and dropped. Types
     * are matched exactly, except answer, which ignores case.
     */
    void onMessage(String message) {
        try {
            JSONObject jsonObj = new JSONObject(message);
            final String type = (String)jsonObj.get("type");
            if (type.equals("candidate")) {
                JSONObject jsonCandidate = jsonObj.getJSONObject("candidate");
                // Candidates arriving before the remote description is set are queued and added
                // later in onSetSuccesss.
                IceCandidate remoteIceCandidate = new IceCandidate(
                        jsonCandidate.getString("sdpMid"),
                        jsonCandidate.getInt("sdpMLineIndex"),
                        jsonCandidate.getString("candidate")
                );
                //consume it directly or save it to list
                if (remoteDescriptionSet)
                    peerConnection.addIceCandidate(remoteIceCandidate);
                else
                    queuedRemoteCandidates.add(remoteIceCandidate);
            } else if (type.equalsIgnoreCase("answer")) {
                String answerString = jsonObj.getString("sdp");
                // The regex turns escaped slashes back into plain ones, e.g. a\/b becomes a/b. The
                // answer is only stored here; setting the local description starts the chain that
                // applies it.
                this.remoteDesc = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), answerString.replaceAll("\\\\/","/"));
                peerConnection.setLocalDescription(sdpObserver, localDesc);
            } else if (type.equals("offer")) {
                // we never send an offer
                Log.d(TAG, "Receiving an OFFER is unexpected.");
            } else if (type.equals("bye")) {
                this.close();
            } else if (type.equals("ready")) {
                Log.d(TAG, "Peer connection is ready");
            } else {
                Log.d(TAG, "Receiving an unexpected message." + message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void changeState(PCState state) {
        if (this.state != state) {
            Log.d(TAG, "Change State=" + state);
            this.state = state;
        }
    }

    /**
     * Wraps a payload as {streamId: id, msg: payload} so the server can route it to this stream.
     */
    private JSONObject composeMsg(JSONObject obj) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("streamId", this.stream.getId());
        msg.put("msg", obj);
        return msg;
    }

    @Override
    public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType newConnectionType) {
        Log.d(TAG, "onConnectionTypeChanged " + newConnectionType);
        // Any connection type other than CONNECTION_NONE triggers an ICE restart; losing the
        // network alone does not.
        if (newConnectionType != NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE)
            iceRestart();
    }

    // Methods overriding PeerConnectionChannel
    @Override
    public void onDataChannelMessage(DataChannel.Buffer buffer) {

    }

    @Override
    public void onStateChanges() {

    }
    @Override
    public void onIceCandidates(IceCandidate candidate) {
        // Local candidates are sent only after the remote description is set; earlier ones wait
        // for onSetSuccesss.
        if (remoteDescriptionSet) {
            JSONObject msg = new JSONObject();
            JSONObject signaling = new JSONObject();
            try {
                signaling.put("sdpMLineIndex", candidate.sdpMLineIndex);
                signaling.put("sdpMid", candidate.sdpMid);
                // Adds an a= prefix when the line does not start with it, e.g. candidate:1 1 udp
                // ... becomes a=candidate:1 1 udp ...; an indexOf result of -1 also gets the
                // prefix.
                if (candidate.sdp.indexOf("a=") != 0)
                    signaling.put("candidate", "a=" + candidate.sdp);
                else
                    signaling.put("candidate", candidate.sdp);
                msg.put("type", "candidate");
                msg.put("candidate", signaling);
                this.socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
            } catch (JSONException | WoogeenException e) {
                e.printStackTrace();
            }
        } else {
            queuedLocalCandidates.add(candidate);
        }
    }

    @Override
    public void onIceConnectionChanges(PeerConnection.IceConnectionState newState) {
        // CLOSED is reported as a publish or subscribe failure only if CONNECTED was never
        // reached.
        if ((newState == PeerConnection.IceConnectionState.CLOSED)
                && (state != PCState.CONNECTED)) {
            if (isLocal)
                observer.onPublishFailed(stream, "Ice connection state failed");
            else
                observer.onSubscribeFailed(stream, "Ice connection state failed");
        }
        // Success is reported on every CONNECTED event, including one after a restart.
        if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            changeState(PCState.CONNECTED);
            if (isLocal)
                observer.onPublishSucceed(stream);
            else
                observer.onSubscribeSucceed(stream);
        }
    }

    @Override
    public void onIceGatheringChanges(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onSignalingChanges(PeerConnection.SignalingState newState) {
        // Runs a restart that iceRestart postponed, once signaling is back to STABLE.
        this.signalingState = newState;
        if ((this.signalingState == PeerConnection.SignalingState.STABLE) && isRestartNeeded) {
            doIceRestart();
            isRestartNeeded = false;
        }
    }

    @Override
    public void onAddStreams(MediaStream mediaStream) {
        // Streams without exactly one audio and one video track are only logged; only a
        // subscribing channel binds the media stream.
        Log.d(TAG, "audio" + mediaStream.audioTracks.size() +
                "  video" + mediaStream.videoTracks.size());
        // Weird-looking stream
        if (mediaStream.audioTracks.size() != 1 || mediaStream.videoTracks.size() != 1)
            Log.d(TAG, "Weird-looking stream: " + stream);
        // Bind MediaStream with RemoteStream
        if (!isLocal) {
            ((RemoteStream)this.stream).setMediaStream(mediaStream);
        }
    }

    @Override
    public void onRemoveStreams(MediaStream mediaStream) {
        ((RemoteStream)this.stream).setMediaStream(null);
    }

    @Override
    public void onDataChannels(final DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeededs() {

    }

    /**
     * Strips a=ice-options:google-ice lines, then sends the type and sdp to the server; nothing is
     * set on the peer connection here.
     */
    @Override
    public void onCreateSuccesss(SessionDescription sdp) {
        try {
            JSONObject msg = new JSONObject();
            // Strip the google-ice option from the description.
            SessionDescription localSdp = new SessionDescription(sdp.type,
                    sdp.description.replaceAll("a=ice-options:google-ice\r\n", ""));
            // Lower-cased with Locale.US, so OFFER is sent as offer.
            msg.put("type", localSdp.type.toString().toLowerCase(Locale.US));
            msg.put("sdp", localSdp.description);
            // Stored before the offer is sent: the answer handler sets it as the local description.
            this.localDesc = localSdp;
            socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
        } catch (JSONException | WoogeenException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetSuccesss() {
        // This branch handles the success that follows the local description (no remote
        // description yet, or a restart): a publishing stream gets its caps, then the stored
        // answer is set.
        if (peerConnection.getRemoteDescription() == null || restartInProgress) {
            if (!(stream instanceof RemoteStream))
                setMaxBitrate((LocalStream)stream, maxVideoBw, maxAudioBw);
            peerConnection.setRemoteDescription(sdpObserver, remoteDesc);
            // Cleared so that a later success is handled by the flushing branch.
            restartInProgress = false;
        } else {
            // Both descriptions are set: queued remote candidates are added, queued local ones are
            // sent in the same format as onIceCandidates, and both queues are emptied.
            remoteDescriptionSet = true;
            for(IceCandidate candidate : queuedRemoteCandidates)
                peerConnection.addIceCandidate(candidate);
            queuedRemoteCandidates.clear();
            for (IceCandidate candidate : queuedLocalCandidates) {
                JSONObject msg = new JSONObject();
                JSONObject signaling = new JSONObject();
                try {
                    signaling.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    signaling.put("sdpMid", candidate.sdpMid);
                    if (candidate.sdp.indexOf("a=") != 0)
                        signaling.put("candidate", "a=" + candidate.sdp);
                    else
                        signaling.put("candidate", candidate.sdp);
                    msg.put("type", "candidate");
                    msg.put("candidate", signaling);
                    this.socketClient.sendMsg("signaling_message", composeMsg(msg), "", null);
                } catch (JSONException | WoogeenException e) {
                    e.printStackTrace();
                }
            }
            queuedLocalCandidates.clear();
        }
    }

    @Override
    public void onCreateFailures() {
        // A failed offer creation closes the channel.
        this.close();
    }

    @Override
    public void onSetFailures() {
        // A failed description set only returns to READY and does not close the connection.
        this.changeState(PCState.READY);
    }


    @Override
    public void onPeerConnectionStatsReady(ConnectionStats connectionStats) {
        if (this.statsCallback == null) {
            Log.d(TAG, "There is no statsCallback to get StatsReport");
            return;
        }
        // A null report counts as failure; either way the callback is cleared so that getStats can
        // run again.
        if (connectionStats == null)
            this.statsCallback.onFailure(null);
        else
            this.statsCallback.onSuccess(connectionStats);
        this.statsCallback = null;
    }

    @Override
    public void onBufferedAmountChanges(long previousAmount) {

    }

    @Override
    public void onIceConnectionReceivingChanges(boolean receiving) {

    }
}
