/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    private static Context applicationContext;
    private static boolean customizedEncoderFactoryEnabled = false;

    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        applicationContext = (Context) context;
        return true;
    }

    public static void enableCustomizedEncoderFactory(boolean enable) {
        customizedEncoderFactoryEnabled = enable;
    }

    public PeerConnectionFactory(Options options) {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The capturer is initialized with the new source's observer, so the frames it pushes reach
     * the tracks made from this source.
     */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(null, applicationContext, source.capturerObserver);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    // There are no hardware codecs here, so the EGL contexts change nothing.
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext,
            EglBase.Context remoteEglContext) {
    }

    public void dispose() {
    }
}
