/*
 * Wraps one WebRTC peer connection behind a dedicated handler thread. Most operations post a
 * numbered message, and PeerConnectionHandler runs each one on that thread, building the
 * connection lazily when it handles the first message. WebRTC results return through three nested
 * observer classes, which forward each callback to an abstract hook the subclass implements.
 * Created SDP has any preferred codecs moved to the front of the format list before the subclass
 * receives it. publish and unpublish block the caller until the handler has processed their stream
 * message, and close tears everything down and removes the network observer that was registered
 * when ICE first connected.
 */
package com.intel.webrtc.base;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetworkMonitor;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/*
 * Wrapper around a WebRTC PeerConnection.
 * 
 * Operations are posted as messages to a non-main thread, peerConnectionThread,
 * whose Handler executes them against the peer connection.
 * Callbacks from WebRTC are forwarded to the abstract methods of this class.
 */

public abstract class PeerConnectionChannel implements NetworkMonitor.NetworkObserver {
	
	private static final String TAG = "WooGeen-PeerConnectionChannel";

	/**
	 * Private constants.
	 */
	private static final int CREATE_OFFER = 1;
	/**
	 * These values are compared against Message.what in handleMessage, so each must stay distinct;
	 * ADD_STREAM and REMOVE_STREAM also release the latch after the switch.
	 */
	private static final int SET_REMOTE_DESCRIPTION = 2;
	private static final int SET_LOCAL_DESCRIPTION = 3;
	private static final int ADD_CANDIDATE = 4;
	private static final int CREATE_ANSWER = 5;
	private static final int ADD_STREAM = 6;
	private static final int DRAIN_REMOTE_CANDIDATE = 7;
	private static final int REMOVE_STREAM = 8;
	private static final int CREATE_DATA_CHANNEL = 9;
	private static final int CLOSE_PEERCONNECTION = 10;

	/**
	 * Created on peerConnectionThread by initPeerConnection when the first message is handled, and
	 * nulled by close, so code outside the handler checks it for null first.
	 */
	protected PeerConnection peerConnection;
	protected PeerConnectionObserver peerConnectionObserver;
	protected SDPObserver sdpObserver;
	protected MediaConstraints sdpMediaConstraints;
	protected DataChannel localDataChannel;
	/**
	 * Set to false each time a remote description is applied; this class sets it nowhere else.
	 */
	protected boolean hasRemote = false;
	/**
	 * Filled outside this class; DRAIN_REMOTE_CANDIDATE empties it into the connection, and close
	 * clears it.
	 */
	protected Vector<IceCandidate> queuedRemoteCandidates;
	protected Vector<IceCandidate> queuedLocalCandidates;
	protected HandlerThread peerConnectionThread;
	protected PeerConnectionHandler peerConnectionHandler;
	/**
	 * Non-null only while publish or unpublish waits; the handler counts it down after a stream
	 * message.
	 */
	protected CountDownLatch countDownLatch;
	protected DataChannelObserver dataChannelObserver;
	/**
	 * Both flags are read only when initPeerConnection builds the offer-to-receive constraints, so
	 * a change made after the connection exists has no effect on it.
	 */
	protected boolean hasVideo = true;
	protected boolean hasAudio = true;

	/**
	 * Static and forwarded to PCFactory, so it belongs to no particular channel instance.
	 */
	protected static void addIceServer(PeerConnection.IceServer iceServer) {
		PCFactory.addIceServer(iceServer);
	}

	// Custom message handler for the Non-MainThread of peer connection.
	class PeerConnectionHandler extends Handler{
		public PeerConnectionHandler(Looper loop){
			super(loop);
		}

		/**
		 * Runs on peerConnectionThread, so messages are handled one at a time in posting order,
		 * and calls on the connection keep the order in which callers made them.
		 */
		@Override
		public void handleMessage(Message msg){
			// Lazy creation happens here, so the first message of any kind builds the connection
			// before the switch uses it.
			if (peerConnection == null) {
				initPeerConnection();
			}
			
			switch(msg.what){

			case CREATE_OFFER:
				Log.d(TAG, "Create Offer");
				peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
				break;

			case SET_REMOTE_DESCRIPTION:
				Log.d(TAG, "Setting Remote Description");
				hasRemote = false;
				SessionDescription remoteSdp = (SessionDescription)msg.obj;
				peerConnection.setRemoteDescription(sdpObserver, remoteSdp);
				break;

			case SET_LOCAL_DESCRIPTION:
				Log.d(TAG, "Setting Local Description");
				SessionDescription newSDP = (SessionDescription)msg.obj;
				if (sdpObserver!=null){
					peerConnection.setLocalDescription(sdpObserver, newSDP);	
				}
				break;

			case ADD_CANDIDATE:
				Log.d(TAG, "Add Candidate to Peer Connection.");
				IceCandidate candidate = (IceCandidate)msg.obj;
				// Applied right away, unlike candidates parked in queuedRemoteCandidates.
				peerConnection.addIceCandidate(candidate);
				break;

			case CREATE_ANSWER:
				Log.d(TAG, "Create Answer");
				peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
				break;

			case ADD_STREAM:
				Log.d(TAG, "Add Stream");
				peerConnection.addStream((MediaStream)msg.obj);
				
				break;

			case DRAIN_REMOTE_CANDIDATE:
				Log.d(TAG, "Drain Remote Candidates");
				// The return skips the latch check below; only stream messages release the latch,
				// so nothing waits on this path.
				if (queuedRemoteCandidates == null) return;
				// Takes from the head each time, so candidates arrive in queue order; with three
				// queued, index 0 is added and removed three times until the list is empty.
				while (queuedRemoteCandidates.size() > 0) {
					Log.d(TAG, "Drain one candidate from list to peer connection.");
					peerConnection.addIceCandidate(queuedRemoteCandidates.get(0));
					queuedRemoteCandidates.remove(0);
				}
				break;

			case REMOVE_STREAM:
				Log.d(TAG, "Remove Stream");
				peerConnection.removeStream((MediaStream)msg.obj);
				break;
			
			case CREATE_DATA_CHANNEL:
				// Uses default Init settings and a fixed label; a second call replaces
				// localDataChannel and reuses the existing observer.
				DataChannel.Init init = new DataChannel.Init();
				localDataChannel = peerConnection.createDataChannel("message", init);
				if (dataChannelObserver == null) {
					dataChannelObserver = new DataChannelObserver();
				}
				localDataChannel.registerObserver(dataChannelObserver);
				break;
			case CLOSE_PEERCONNECTION:
				// Disposes the native connection and quits the looper, so later messages on this
				// handler are not processed.
				if(peerConnection != null) {
					peerConnection.dispose();
					peerConnectionThread.quit();
				}
			}
			// While a latch is set, the stream message that publish or unpublish posted releases the
			// caller blocked there; messages queued before it don't.
			if ((msg.what == ADD_STREAM || msg.what == REMOVE_STREAM)
					&& countDownLatch != null && countDownLatch.getCount() > 0) {
				countDownLatch.countDown();
			}
		}
	}

	/**
	 * The thread must be started before getLooper, which returns the started thread's looper; no
	 * connection exists until the first message is handled.
	 */
	public PeerConnectionChannel() {
		peerConnectionThread = new HandlerThread("peerConnectionThread"); 
		peerConnectionThread.start();
		peerConnectionHandler = new PeerConnectionHandler(peerConnectionThread.getLooper());
	}

	/**
	 * Static global setup delegated to PCFactory; it needs an Android Context.
	 */
	protected static void init(final Context context) {
		PCFactory.initializeAndroidGlobal(context);
	}

	/**
	 * Like the other posting methods, this quietly does nothing once close has nulled the handler;
	 * the offer arrives later through SDPObserver.onCreateSuccess.
	 */
	protected void createOffer() {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = CREATE_OFFER;
		message.sendToTarget();
	}

	protected void setLocalDescription(SessionDescription sdp) {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = SET_LOCAL_DESCRIPTION;
		message.obj = sdp;
		message.sendToTarget();
	}

	/**
	 * Candidates drained here were held back in queuedRemoteCandidates; the drain runs after any
	 * messages already queued.
	 */
	protected void drainRemoteCandidate() {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = DRAIN_REMOTE_CANDIDATE;
		message.sendToTarget();
	}

	protected void createAnswer() {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = CREATE_ANSWER;
		message.sendToTarget();
	}

	/**
	 * Posts the wrapped MediaStream rather than the LocalStream; on interruption it prints the
	 * trace and returns with countDownLatch still set.
	 */
	protected void publish(final LocalStream localStream) {
		if (peerConnectionHandler == null) return;
		// This blocks the caller until its stream message is handled. It must never run on
		// peerConnectionThread, which would then wait on itself.
		countDownLatch = new CountDownLatch(1);
		Message message = peerConnectionHandler.obtainMessage();
		message.what = ADD_STREAM;
		message.obj = localStream.getMediaStream();
		message.sendToTarget();
		try {
			countDownLatch.await();
			countDownLatch = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors publish with REMOVE_STREAM, under the same rule about the calling thread.
	 */
	protected void unpublish(LocalStream localStream) {
		if (peerConnectionHandler == null) return;
		countDownLatch = new CountDownLatch(1);
		Message message = peerConnectionHandler.obtainMessage();
		message.what = REMOVE_STREAM;
		message.obj = localStream.getMediaStream();
		message.sendToTarget();
		try {
			countDownLatch.await();
			countDownLatch = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Goes straight to the connection; candidates that must wait go into queuedRemoteCandidates
	 * and are sent by drainRemoteCandidate instead.
	 */
	protected void addCandidate(IceCandidate candidate) {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = ADD_CANDIDATE;
		message.obj = candidate;
		message.sendToTarget();
	}
	
	protected void setRemoteDescription(SessionDescription sdp) {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = SET_REMOTE_DESCRIPTION;
		message.obj = sdp;
		message.sendToTarget();
	}
	
	/**
	 * Creation happens on the handler thread, so localDataChannel is still null right after this
	 * returns.
	 */
	protected void createDataChannel() {
		if (peerConnectionHandler == null) return;
		Message message = peerConnectionHandler.obtainMessage();
		message.what = CREATE_DATA_CHANNEL;
		message.sendToTarget();	
	}

	/**
	 * Shared by every channel; null leaves the codec order in created SDP as WebRTC produced it.
	 */
	private static MediaCodec.VideoCodec preferredVideoCodec = null;
	private static MediaCodec.AudioCodec preferredAudioCodec = null;

	protected static void setVideoCodec(MediaCodec.VideoCodec codec){
		preferredVideoCodec = codec;
	}

	protected static void setAudioCodec(MediaCodec.AudioCodec codec){
		preferredAudioCodec = codec;
	}

	/**
	 * Both overloads pass the codec's toString as the name to match, plus which m= line to edit.
	 */
	private static String preferCodec(String sdpDescription,
			MediaCodec.VideoCodec codec) {
		return preferCodec(sdpDescription, codec.toString(), false);
	}

	private static String preferCodec(String sdpDescription,
			MediaCodec.AudioCodec codec) {
		return preferCodec(sdpDescription, codec.toString(), true);
	}

	/**
	 * Moves the payload type of the first matching rtpmap to the front of the format list. With
	 * "m=video 9 UDP/TLS/RTP/SAVPF 96 98 100" and "a=rtpmap:100 H264/90000", preferring "H264"
	 * gives "m=video 9 UDP/TLS/RTP/SAVPF 100 96 98".
	 */
	private static String preferCodec(String sdpDescription, String codec,
			boolean isAudio) {
		// Splitting on CRLF drops the separators; they are added back when the lines are rejoined
		// below.
		String[] lines = sdpDescription.split("\r\n");
		int mLineIndex = -1;
		String codecRtpMap = null;
		// a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>] 
		String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
		boolean codecMatched = false;
		Pattern codecPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		String mediaDescription = "m=video ";
		if (isAudio) mediaDescription = "m=audio ";
		// Scanning stops once both an m= line of the wanted kind and a matching rtpmap have been
		// seen, in either order; a later m= line of that kind seen before then replaces the index.
		for (int i = 0; (i < lines.length) && (mLineIndex == -1 || codecRtpMap == null); i++) {
			if (lines[i].startsWith(mediaDescription)) {
				mLineIndex = i;
				continue;
			}else{
				Matcher codecMatcher = codecPattern.matcher(lines[i]);
				if(!codecMatched && codecMatcher.matches()){
					codecMatched = true;
					codecRtpMap = codecMatcher.group(1);
					continue;
				}
			}
		}
		// If either piece is missing, the input string is returned as it was.
		if (mLineIndex == -1) {
			Log.w(TAG, "No " + mediaDescription + " line, so can't prefer "
					+ codec);
			return sdpDescription;
		}
		if (codecRtpMap == null) {
			Log.w(TAG, "No rtpmap for " + codec);
			return sdpDescription;
		}
		Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap
				+ ", prefer at " + lines[mLineIndex]);
		String[] origMLineParts = lines[mLineIndex].split(" ");
		// A usable m= line has media, port and protocol followed by at least one format; with
		// three or fewer parts the line is left alone, but the text is still rebuilt.
		if (origMLineParts.length > 3) {
			StringBuilder newMLine = new StringBuilder();
			int origPartIndex = 0;
			newMLine.append(origMLineParts[origPartIndex++]).append(" ");
			newMLine.append(origMLineParts[origPartIndex++]).append(" ");
			newMLine.append(origMLineParts[origPartIndex++]).append(" ");
			newMLine.append(codecRtpMap);
			// Skipping the preferred type here keeps it from being listed twice after it moves to
			// the front.
			for (; origPartIndex < origMLineParts.length; origPartIndex++) {
				if (!origMLineParts[origPartIndex].equals(codecRtpMap)) {
					newMLine.append(" ").append(origMLineParts[origPartIndex]);
				}
			}
			lines[mLineIndex] = newMLine.toString();
			Log.d(TAG, "Change media description: " + lines[mLineIndex]);
		} else {
			Log.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
		}
		// Each line, including the last, gets a trailing CRLF, so the result always ends with one.
		StringBuilder newSdpDescription = new StringBuilder();
		for (String line : lines) {
			newSdpDescription.append(line).append("\r\n");
		}
		return newSdpDescription.toString();
	}
	
	/**
	 * Called from handleMessage on peerConnectionThread; each call makes fresh observers, queues
	 * and constraints before asking PCFactory for a connection wired to peerConnectionObserver.
	 */
	private synchronized void initPeerConnection() {

        peerConnectionObserver = new PeerConnectionObserver();
        sdpObserver = new SDPObserver();
        queuedRemoteCandidates = new Vector<IceCandidate>();
        queuedLocalCandidates = new Vector<IceCandidate>();
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", hasAudio ? "true" : "false"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", hasVideo ? "true" : "false"));

        peerConnection = PCFactory.createPeerConnection(peerConnectionObserver);
	}

	/**
	 * Guarded by networkLock; set when ICE first reaches CONNECTED, so the channel registers only
	 * once, and close uses it to decide whether to unregister.
	 */
	private boolean networkObserverSet = false;
	private final Object networkLock = new Object();

	/**
	 * bitrate is taken in kbps, so 500 becomes 500000 bps on every encoding, and Integer.MAX_VALUE
	 * clears the limit; a null sender is skipped.
	 */
	private void setMaxBitrate(RtpSender sender, int bitrate) {
		if (sender == null) {
			return;
		}
		RtpParameters rtpParameters = sender.getParameters();
		if (rtpParameters == null) {
			Log.e(TAG, "Null rtp paramters");
			return;
		}
		for (RtpParameters.Encoding encoding : rtpParameters.encodings) {
			// Null value means no limit.
			encoding.maxBitrateBps = bitrate == Integer.MAX_VALUE ? null : bitrate * 1000;
		}
		if (!sender.setParameters(rtpParameters)) {
			Log.e(TAG, "Failed to configure max video bitrate");
		}
	}

	/**
	 * Runs on the caller's thread and locks against close; a sender matches when its kind and id
	 * equal those of the stream's first video or audio track, and only first tracks are
	 * considered.
	 */
	protected synchronized void setMaxBitrate(LocalStream stream, int videoMaxBitrate, int audioMaxBitrate) {
		if (peerConnection == null || stream == null) {
			return;
		}
		RtpSender localVideoSender = null;
		RtpSender localAudioSender = null;
		for (RtpSender sender : peerConnection.getSenders()) {
			MediaStreamTrack senderTrack = sender.track();
			if (senderTrack != null) {
				if (stream.mediaStream != null && !stream.mediaStream.videoTracks.isEmpty() && senderTrack.kind().equals("video")
						&& senderTrack.id().equals(stream.mediaStream.videoTracks.get(0).id())) {
					localVideoSender = sender;
					continue;
				} else if (stream.mediaStream != null && !stream.mediaStream.audioTracks.isEmpty() && senderTrack.kind().equals("audio")
						&& senderTrack.id().equals(stream.mediaStream.audioTracks.get(0).id())) {
					localAudioSender = sender;
					continue;
				}
			}
		}
		setMaxBitrate(localVideoSender, videoMaxBitrate);
		setMaxBitrate(localAudioSender, audioMaxBitrate);
	}

	/**
	 * Works on the caller's thread rather than through the handler; quitting the looper drops
	 * queued messages, and the nulled handler turns later posting calls into no-ops.
	 */
	public synchronized void close() {
		if (localDataChannel != null) {
			localDataChannel.close();
			localDataChannel.dispose();
			localDataChannel = null;
		}
		if (peerConnection != null) {
			peerConnection.close();
		}
		if (queuedRemoteCandidates != null) {
			queuedRemoteCandidates.clear();
		}
		if (queuedLocalCandidates != null) {
			queuedLocalCandidates.clear();
		}
		peerConnection = null;
		peerConnectionObserver = null;
		sdpObserver = null;
		sdpMediaConstraints = null;
		peerConnectionHandler = null;
		peerConnectionThread.quit();
		queuedRemoteCandidates = null;
		queuedLocalCandidates = null;
		dataChannelObserver = null;
		// Unregisters only if onIceConnectionChange registered this channel.
		synchronized (networkLock) {
			if (networkObserverSet) {
				NetworkMonitor.removeNetworkObserver(this);
			}
		}
	}

	/**
	 * Disposal is queued behind messages already posted, so it runs on peerConnectionThread.
	 */
	private synchronized void closePeerConnection() {
		Message message = peerConnectionHandler.obtainMessage();
		message.what = CLOSE_PEERCONNECTION;
		message.sendToTarget();
	}

	/**
	 * Unlike close, it hands disposal of the connection to the handler thread, while the fields
	 * are nulled at once on the caller's thread.
	 */
	private synchronized void dispose() {
		if (localDataChannel != null) {
			localDataChannel.close();
			localDataChannel.dispose();
			localDataChannel = null;
		}
		if (peerConnection != null) {
			closePeerConnection();
		}
		if (queuedRemoteCandidates != null) {
			queuedRemoteCandidates.clear();
		}
		if (queuedLocalCandidates != null) {
			queuedLocalCandidates.clear();
		}
		peerConnection = null;
		peerConnectionObserver = null;
		sdpObserver = null;
		sdpMediaConstraints = null;
		peerConnectionHandler = null;
		queuedRemoteCandidates = null;
		queuedLocalCandidates = null;
		dataChannelObserver = null;
	}

	/**
	 * The result always comes back through onPeerConnectionStatsReady: null when the request fails
	 * or when no report has type VideoBwe or ssrc, otherwise ConnectionStats built from the kept
	 * reports.
	 */
	protected void getStats(){
		if (peerConnection == null){
			Log.d(TAG, "peerConnection is not created!");
			return;
		}
		boolean success = peerConnection.getStats(new StatsObserver(){
		
			@Override
			public void onComplete(StatsReport[] reports) {
		
				Vector<StatsReport> filteredReports = new Vector<StatsReport>(); 
				for(int i = 0 ; i < reports.length ; i++){
					if(reports[i].type.equals("VideoBwe") || reports[i].type.equals("ssrc")){
						filteredReports.add(reports[i]);
					}
				}
				if(filteredReports.size() == 0){
					onPeerConnectionStatsReady(null);
					Log.d(TAG, "peerConnection getStats() no filtedReports!");
				}else{
					ConnectionStats connectionStats = new ConnectionStats(filteredReports);
					onPeerConnectionStatsReady(connectionStats);
				}
			}
		}, null);

		if(!success){
			onPeerConnectionStatsReady(null);
			Log.d(TAG, "peerConnection getStats() failed!");
		}

	} 

	/**
	 * The abstract hooks below are called from the nested observers, on whatever thread WebRTC
	 * uses to deliver each callback.
	 */
	public abstract void onPeerConnectionStatsReady(ConnectionStats connectionStats);

	public abstract void onBufferedAmountChanges(long previousAmount);

	public abstract void onIceConnectionReceivingChanges(boolean receiving);

	public abstract void onDataChannelMessage(final DataChannel.Buffer buffer);

	public abstract void onStateChanges();

	public abstract void onIceCandidates(final IceCandidate candidate);

	public abstract void onSignalingChanges(final PeerConnection.SignalingState newState);
	
	public abstract void onIceConnectionChanges(final PeerConnection.IceConnectionState newState);
	
	public abstract void onIceGatheringChanges(
			final PeerConnection.IceGatheringState newState);

	public abstract void onAddStreams(final MediaStream mediaStream);

	public abstract void onRemoveStreams(final MediaStream mediaStream);

	public abstract void onDataChannels(final DataChannel dc);

	public abstract void onRenegotiationNeededs();

	/**
	 * Receives the SDP after any codec reordering, not the description WebRTC created.
	 */
	public abstract void onCreateSuccesss(final SessionDescription sdp);

	public abstract void onSetSuccesss();

	public abstract void onCreateFailures();

	public abstract void onSetFailures();

	/**
	 * Each callback logs and forwards to the matching abstract hook, apart from the two that only
	 * log or do nothing.
	 */
	public class PeerConnectionObserver implements PeerConnection.Observer {

		@Override
		public void onIceCandidate(
				final IceCandidate candidate) {
			Log.d(TAG, "onIceCandidate");
			onIceCandidates(candidate);
		}
		
		@Override
		public void onIceCandidatesRemoved(
				IceCandidate[] candidates) {
			//ignore it
		}

		@Override
		public void onSignalingChange(
				final PeerConnection.SignalingState newState) {
			Log.d(TAG, "PC Observer ---- onSignalingChange: " + newState);
			onSignalingChanges(newState);
		}
		
		/**
		 * The first CONNECTED state registers this channel for network changes, and the flag
		 * prevents a repeat registration on later reconnects.
		 */
		@Override
		public void onIceConnectionChange(
				final PeerConnection.IceConnectionState newState) {
			Log.d(TAG, "onIceConnectionChange:" + newState);
			synchronized (networkLock) {
				if (newState == PeerConnection.IceConnectionState.CONNECTED && !networkObserverSet) {
					NetworkMonitor.addNetworkObserver(PeerConnectionChannel.this);
					networkObserverSet = true;
				}
			}
			onIceConnectionChanges(newState);
		}
		
		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
			Log.d(TAG, "onIceGatheringChange:" + newState);
			onIceGatheringChanges(newState);
		}

		@Override
		public void onAddStream(final MediaStream mediaStream) {
			Log.d(TAG, "PC Observer ---- onAddStream");
			onAddStreams(mediaStream);
		}

		@Override
		public void onRemoveStream(final MediaStream mediaStream) {
			Log.d(TAG, "PC Observer ---- onRemoveStream");
			onRemoveStreams(mediaStream);
		}

		@Override
		public void onDataChannel(final DataChannel dc) {
			Log.d(TAG, "onDataChannel.");
			onDataChannels(dc);
		}

		@Override
		public void onRenegotiationNeeded() {
			Log.d(TAG, "onRenegotiationNeeded");
			onRenegotiationNeededs();
		}

		/**
		 * Only logged; remote media reaches the subclass through onAddStream instead.
		 */
		@Override
		public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
			Log.d(TAG, "onAddTrack");
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
			Log.d(TAG, "onIceConnectionReceivingChange");
			onIceConnectionReceivingChanges(receiving);
		}
	}

	/**
	 * One instance serves both the create and the set calls, so onSetSuccess cannot tell a local
	 * set from a remote one.
	 */
	public class SDPObserver implements SdpObserver {

		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			Log.d(TAG, "SDPObserver ---- onCreateSuccess");
			
			String sdpDescription = origSdp.description;
			// Video is reordered before audio, and each pass edits only its own m= line.
			if (preferredVideoCodec != null) {
				sdpDescription = preferCodec(sdpDescription, preferredVideoCodec);
			}
			if (preferredAudioCodec != null) {
				sdpDescription = preferCodec(sdpDescription, preferredAudioCodec);
			}
			// Keeps the original type and replaces only the text.
			final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
			
			onCreateSuccesss(sdp);
		}

		@Override
		public void onSetSuccess() {
			Log.d(TAG, "SDPObserver ---- onSetSuccess");
			onSetSuccesss();
		}

		@Override
		public void onCreateFailure(final String error) {
			Log.d(TAG, "onCreateFailure:" + error);
			onCreateFailures();
		}

		@Override
		public void onSetFailure(final String error) {
			Log.d(TAG, "onSetFailure:" + error);
			onSetFailures();
		}
	}

	/**
	 * Shared by every data channel this channel creates, forwarding messages, state and
	 * buffered-amount changes to the hooks.
	 */
	public class DataChannelObserver implements DataChannel.Observer {

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			Log.d(TAG, "onMessage");
			onDataChannelMessage(buffer);		
		}
		
		@Override
		public void onStateChange() {
			Log.d(TAG, "onStateChange");
			onStateChanges();
		}

		@Override
		public void onBufferedAmountChange(long previousAmount) {
			Log.d(TAG, "onBufferedAmountChange");
			onBufferedAmountChanges(previousAmount);

		}
	}
}
