/*
 * Builds WebRTC peer connections and local media streams on one dedicated handler thread. Each
 * static synchronized request method posts a message to FactoryHandler, blocks on a fresh
 * CountDownLatch until the handler counts it down, then reads the result the handler left in a
 * shared static field: mediaStream, or the tail of peerConnections. The PeerConnectionFactory is
 * created lazily, either by the handler once globals are initialized or on demand by
 * createVideoSource and createAudioSource. MediaSourceFactory keeps one camera source, one screen
 * source and one audio source, each with a reference count, so streams share them;
 * onLocalStreamClosed gives the references back, and a source is disposed when its count reaches
 * zero.
 */
package com.intel.webrtc.base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

class PCFactory {
    private static final String TAG = "WooGeen-PCFactory";

    /**
     * Shared by the caller threads and the factory thread. It is created by the top of
     * handleMessage, or by createVideoSource and createAudioSource, and is disposed and set to
     * null by the DESTROY_FACTORY case.
     */
    private static PeerConnectionFactory factory = null;

    /**
     * Every PeerConnection created later receives the servers added so far. Adding a server does
     * not change connections that already exist.
     */
    private static List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

    /**
     * Set only by the handler, and only when initializeAndroidGlobals returns true. The handler's
     * lazy factory creation waits on this flag.
     */
    private static boolean isInited = false;

    private static WoogeenException errorOccurred = null;

    /**
     * Result slot for CREATE_MEDIASTREAM. Each createMediaStream overload sets it to null before
     * posting and reads it after the latch opens.
     */
    private static MediaStream mediaStream;

    /**
     * The single holder of the shared capturers and sources and of their reference counts.
     */
    private static final MediaSourceFactory mediaSourceFactory = new MediaSourceFactory();

    // Runs factory requests on the factory thread and releases the waiting caller when done.
    private static class FactoryHandler extends Handler {
        FactoryHandler(Looper looper) {
            super(looper);
        }

        /**
         * The lazy step runs before the switch, so an INITIALIZE_GLOBAL message never creates the
         * factory itself; the next message of any kind does. The countDown at the end runs after
         * every case, including unknown codes, so the waiting caller's await returns.
         */
        public void handleMessage(Message msg) {
            if (isInited && factory == null) {
                Log.d(TAG, "Create new factory");
                PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
                // The mask is read only when a factory is created. Changing networkIgnoreMask
                // afterwards has no effect until the factory is disposed and made again.
                options.networkIgnoreMask = networkIgnoreMask;
                options.disableEncryption = false;
                options.disableNetworkMonitor = false;
                factory = new PeerConnectionFactory(options);
            }
            switch (msg.what) {
                case INITIALIZE_GLOBAL:
                    Log.d(TAG, "Initialize Android Globals");
                    // A repeat call is skipped. If initializeAndroidGlobals returns false,
                    // isInited stays false and a later call tries again.
                    if (!isInited) {
                        Context ctx = (Context) msg.obj;
                        // The last argument passes the VP8 preference, so
                        // setCodecHardwareAccelerationEnabled must be called before this point to
                        // have any effect.
                        if (PeerConnectionFactory.initializeAndroidGlobals(ctx,
                                true,
                                true,
                                isVp8HwAccelerationEnabled)) {
                            Log.d(TAG, "Initialize Android Globals context: " + ctx);
                            isInited = true;
                        }
                    }
                    break;

                case CREATE_PEER_CONNECTION:
                    Log.d(TAG, "Create PeerConnection.");
                    PeerConnectionChannel.PeerConnectionObserver peerconnectionObserver =
                            (PeerConnectionChannel.PeerConnectionObserver) msg.obj;
                    MediaConstraints peerConnectionMediaConstraints = new MediaConstraints();
                    peerConnectionMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                    // The observer and constraints are passed to the factory here. The caller then
                    // takes the result out as the last element of peerConnections.
                    PeerConnection peerConnection = factory
                            .createPeerConnection(iceServers, peerConnectionMediaConstraints, peerconnectionObserver);
                    peerConnections.add(peerConnection);
                    break;

                case SET_VIDEOHW_ACCOPT:
                    Log.d(TAG, "set video hardware acceleration options");
                    // Element order is [local, remote], the same order
                    // setVideoHardwareAccelerationOptions uses when it builds the array.
                    Object[] contexts = (Object[]) msg.obj;
                    EglBase.Context localEglCtx = (EglBase.Context) contexts[0];
                    EglBase.Context remoteEglCtx = (EglBase.Context) contexts[1];
                    factory.setVideoHwAccelerationOptions(localEglCtx, remoteEglCtx);
                    break;

                case DESTROY_FACTORY:
                    // A second destroy finds null and does nothing. After a destroy, the next
                    // message creates a new factory if isInited is still true.
                    if (factory != null) {
                        factory.dispose();
                        factory = null;
                        Log.d(TAG, "Dispose the Factory");
                    }
                    break;

                case CREATE_MEDIASTREAM:
                    Log.d(TAG, "Create MediaStream");
                    // Layout is [VideoSource, Boolean hasVideo, Boolean hasAudio]; both flags are
                    // unboxed. The source may be null when hasVideo is false.
                    Object[] objects = (Object[]) msg.obj;
                    VideoSource videoSource = (VideoSource) objects[0];
                    boolean hasVideo = (Boolean) objects[1];
                    boolean hasAudio = (Boolean) objects[2];
                    // With nextInt() returning 42 the stream is "Local42", its video track
                    // "Local42v0" and its audio track "Local42a0".
                    String mediaStreamName = "Local" + (new Random().nextInt());
                    mediaStream = factory.createLocalMediaStream(mediaStreamName);
                    if (hasVideo) {
                        VideoTrack videoTrack = factory.createVideoTrack(mediaStreamName + "v0", videoSource);
                        mediaStream.addTrack(videoTrack);
                    }
                    if (hasAudio) {
                        // This runs on the factory thread. getAudioSource may create the shared
                        // audio source here, and it takes an audio reference that
                        // onLocalStreamClosed gives back when the stream has audio.
                        AudioTrack audioTrack = factory.createAudioTrack(mediaStreamName + "a0", mediaSourceFactory.getAudioSource());
                        mediaStream.addTrack(audioTrack);
                    }
                    break;

                default:
                    break;
            }
            countDownLatch.countDown();
        }
    }

    /**
     * All callers shown are static synchronized methods, so the null check and the creation run
     * under the class lock and only one thread is ever started.
     */
    private static void initHandlerIfNeeded() {
        if (factoryThread == null) {
            factoryThread = new HandlerThread("Factory Thread");
            factoryThread.start();
            factoryHandler = new FactoryHandler(factoryThread.getLooper());
        }
    }

    /**
     * Each capturer and source is created by the first get call and disposed by the release call
     * that brings its count back to zero.
     */
    static private class MediaSourceFactory {

        /**
         * Counts change only inside this object's synchronized methods. Any count above zero means
         * the matching source is live.
         */
        private int cameraVideoSourceRef = 0;

        private int screenVideoSourceRef = 0;

        private int audioSourceRef = 0;

        private VideoCapturerAndroid cameraCapturer;

        private VideoSource cameraVideoSource;

        private ScreenCapturerAndroid screenCapturer;

        private VideoSource screenVideoSource;

        private AudioSource sharedAudioSource;

        /**
         * Recorded when the camera is created and reset to 0 on release, so the getters report 0
         * whenever no camera is open.
         */
        private int cameraResolutionWidth;

        private int cameraResolutionHeight;

        /**
         * Set before switchCamera is asked of the capturer and cleared in both handler callbacks.
         * While it is set, a second switch request fails at once.
         */
        private boolean switchInProgress = false;

        /**
         * A WoogeenStreamException is printed and passed on, before any reference is taken.
         */
        private void createCameraCapturer(LocalCameraStreamParameters parameters) throws WoogeenStreamException {
            try {
                cameraCapturer = parameters.getVideoCapturer();
                cameraResolutionWidth = parameters.getResolutionWidth();
                cameraResolutionHeight = parameters.getResolutionHeight();
                // The source is made from the capturer before capture starts. The capturer itself
                // comes from the parameters, not from this class.
                cameraVideoSource = createVideoSource(cameraCapturer);
                cameraCapturer.startCapture(parameters.getResolutionWidth(),
                                          parameters.getResolutionHeight(), parameters.getFps());
            } catch (WoogeenStreamException e) {
                e.printStackTrace();
                throw e;
            }
        }

        private void createScreenCapturer(LocalScreenStreamParameters parameters) {
            // The permission data and the callback come from the caller's parameters. Capture
            // starts at the requested size.
            screenCapturer = new ScreenCapturerAndroid(parameters.getPermissionData(), parameters.getCallback());
            screenVideoSource = createVideoSource(screenCapturer);
            Log.d(TAG, "start capture" + parameters.getResolutionWidth());
            screenCapturer.startCapture(parameters.getResolutionWidth(),
                parameters.getResolutionHeight(), 0);
        }

        /**
         * The parameters count only for the first caller. If a stream opens the camera at 640x480,
         * a second request for 1280x720 gets the same 640x480 source and the count becomes 2.
         */
        VideoSource getVideoSource(LocalCameraStreamParameters parameters) throws WoogeenStreamException {
            if (cameraCapturer == null) {
                createCameraCapturer(parameters);
            }
            // The reference is taken only after creation succeeds. If createCameraCapturer throws,
            // the count is left unchanged.
            addCameraVideoSourceRef();
            return cameraVideoSource;
        }

        VideoSource getVideoSource(LocalScreenStreamParameters parameters) {
            if (screenCapturer == null) {
                createScreenCapturer(parameters);
            }
            addScreenVideoSourceRef();
            return screenVideoSource;
        }

        /**
         * Called from the factory thread during CREATE_MEDIASTREAM, so the first call creates the
         * source there.
         */
        AudioSource getAudioSource() {
            if (sharedAudioSource == null) {
                sharedAudioSource = createAudioSource();
            }
            addAudioSourceRef();
            return sharedAudioSource;
        }

        private synchronized void addCameraVideoSourceRef() {
            cameraVideoSourceRef++;
        }

        private synchronized void addScreenVideoSourceRef() {
            screenVideoSourceRef++;
        }

        private synchronized void addAudioSourceRef() {
            audioSourceRef++;
        }

        /**
         * The source is disposed before the capturer is stopped. A count of 2 needs two releases
         * before anything is disposed.
         */
        synchronized void releaseCameraVideoSourceRef() {
            if (--cameraVideoSourceRef == 0) {
                cameraVideoSource.dispose();
                cameraVideoSource = null;
                // stopCapture may throw InterruptedException; it is printed and not passed on.
                try {
                    cameraCapturer.stopCapture();
                    cameraCapturer.dispose();
                    cameraCapturer = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cameraResolutionWidth = 0;
                cameraResolutionHeight = 0;
            }
        }

        synchronized void releaseScreenVideoSourceRef() {
            // Same pattern as the camera, but stopCapture here declares no checked exception, so
            // there is no try block.
            if (--screenVideoSourceRef == 0) {
                screenVideoSource.dispose();
                screenVideoSource = null;
                screenCapturer.stopCapture();
                screenCapturer.dispose();
                screenCapturer = null;
            }
        }

        synchronized void releaseAudioSourceRef() {
            if (--audioSourceRef == 0) {
                sharedAudioSource.dispose();
                sharedAudioSource = null;
            }
        }

        int getCapturerWidth() {
            return cameraResolutionWidth;
        }

        int getCapturerHeight() {
            return cameraResolutionHeight;
        }

        /**
         * The checks run in this order: shared capturer, then no camera, then switch in progress.
         * With two camera streams open the count is 2, so the switch fails even though a capturer
         * exists. A null callback is allowed on every path.
         */
        void switchCamera(final ActionCallback<Boolean> callback) {
            if (cameraVideoSourceRef > 1) {
                if (callback != null)
                    callback.onFailure(new WoogeenException("Another stream is using the same videocapturer, switch video capturer failed"));
                return;
            }
            if (cameraCapturer == null) {
                if (callback != null)
                    callback.onFailure(new WoogeenException("No camera is open so far, so cannot switch the camera"));
                return;
            }
            if (switchInProgress) {
                if (callback != null ) {
                    callback.onFailure(new WoogeenException("Camera is switching."));
                }
            } else {
                switchInProgress = true;
                cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(final boolean isFrontCamera) {
                        // The flag is cleared before the callback runs, so the callback may start
                        // another switch.
                        switchInProgress = false;
                        if (callback != null) {
                            callback.onSuccess(isFrontCamera);
                        }
                    }

                    @Override
                    public void onCameraSwitchError(final String errorDescription) {
                        switchInProgress = false;
                        if (callback != null) {
                            callback.onFailure(new WoogeenException(errorDescription));
                        }
                    }
                });
            }
        }

        /**
         * Does nothing when no camera is open; the getter below returns null in that case.
         */
        void setCameraParameters(Camera.Parameters parameters) {
            if (cameraCapturer != null) {
                cameraCapturer.setCameraParameters(parameters);
            }
        }

        Camera.Parameters getCameraParameters() {
            return cameraCapturer == null ? null : cameraCapturer.getCameraParameters();
        }
    }

    private static HandlerThread factoryThread;

    private static FactoryHandler factoryHandler;

    /**
     * A new latch with count 1 is made before each message is sent, so the handler counts down the
     * latch of the request in progress.
     */
    private static CountDownLatch countDownLatch;
    private static Message message;

    /**
     * The message codes that handleMessage switches on.
     */
    private static final int INITIALIZE_GLOBAL = 1;
    private static final int CREATE_PEER_CONNECTION = 2;
    private static final int SET_VIDEOHW_ACCOPT = 3;
    private static final int DESTROY_FACTORY = 4;
    private static final int CREATE_MEDIASTREAM =5;

    /**
     * Exceptions, including an interrupted await, are only logged. The method still removes the
     * last element of peerConnections.
     */
    static synchronized PeerConnection createPeerConnection(PeerConnectionChannel.PeerConnectionObserver peerconnectionObserver) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = CREATE_PEER_CONNECTION;
            message.obj = peerconnectionObserver;
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // The class lock keeps any other caller from appending between this request and this removal.
        return peerConnections.remove(peerConnections.size() - 1);
    }

    /**
     * The camera source is taken on the caller's thread before anything is posted, so a camera
     * failure throws before any message is sent. No camera reference is taken when hasVideo is
     * false.
     */
    static synchronized MediaStream createMediaStream(LocalCameraStreamParameters parameters) throws WoogeenStreamException {
        initHandlerIfNeeded();
        VideoSource videoSource = parameters.hasVideo() ? mediaSourceFactory.getVideoSource(parameters) : null;
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        message.obj = new Object[] { videoSource,  parameters.hasVideo(), parameters.hasAudio() };
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }

    /**
     * hasVideo is always sent as true, and a screen reference is taken on every call.
     */
    static synchronized MediaStream createMediaStream(LocalScreenStreamParameters parameters) {
        initHandlerIfNeeded();
        VideoSource videoSource = mediaSourceFactory.getVideoSource(parameters);
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        message.obj = new Object[] { videoSource,  true, parameters.hasAudio() };
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }

    /**
     * The caller supplies its own VideoSource, so no camera or screen reference is taken here. An
     * audio reference is still taken when hasAudio is true.
     */
    static synchronized MediaStream createMediaStream(VideoSource videoSource, boolean hasAudio) throws WoogeenStreamException {
        initHandlerIfNeeded();
        countDownLatch = new CountDownLatch(1);
        mediaStream = null;
        message = factoryHandler.obtainMessage();
        message.what = CREATE_MEDIASTREAM;
        message.obj = new Object[] { videoSource,  true, hasAudio };
        message.sendToTarget();
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mediaStream;
    }

    /**
     * Runs on the caller's thread, not the factory thread. When no factory exists yet, it builds
     * one with the same options as the handler, whether or not isInited is set.
     */
    static VideoSource createVideoSource(VideoCapturer capturer) {
        if (factory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = networkIgnoreMask;
            options.disableEncryption = false;
            options.disableNetworkMonitor = false;
            factory = new PeerConnectionFactory(options);
        }
        return factory.createVideoSource(capturer);
    }

    /**
     * Uses empty constraints. It is reached through getAudioSource on the factory thread.
     */
    static AudioSource createAudioSource() {
        if (factory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = networkIgnoreMask;
            options.disableEncryption = false;
            options.disableNetworkMonitor = false;
            factory = new PeerConnectionFactory(options);
        }
        return factory.createAudioSource(new MediaConstraints());
    }

    /**
     * Blocks until the handler has tried the initialization. The factory is created by the next
     * message that is handled.
     */
    static synchronized void initializeAndroidGlobal(Context context) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = INITIALIZE_GLOBAL;
            message.obj = context;
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler's lazy step runs first, so when globals are initialized, a missing factory is
     * created before its options are set.
     */
    static synchronized void setVideoHardwareAccelerationOptions(EglBase.Context localEglCtx,
                                                                 EglBase.Context remoteEglCtx) {
        initHandlerIfNeeded();
        try {
            countDownLatch = new CountDownLatch(1);
            message = factoryHandler.obtainMessage();
            message.what = SET_VIDEOHW_ACCOPT;
            message.obj = new Object[] { localEglCtx, remoteEglCtx };
            message.sendToTarget();
            countDownLatch.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only by the INITIALIZE_GLOBAL case, so a change made after a successful initialization
     * is never passed on.
     */
    private static boolean isVp8HwAccelerationEnabled = true;

    /**
     * Hand-off list between the factory thread, which appends, and createPeerConnection, which
     * removes the tail while holding the class lock.
     */
    private static Vector<PeerConnection> peerConnections = new Vector<PeerConnection>();
    static int networkIgnoreMask = 0;

    /**
     * Sets a process-wide flag in the library directly, without a trip through the handler.
     */
    static void enableCustomizedVideoEncoder() {
        PeerConnectionFactory.enableCustomizedEncoderFactory(true);
    }

    /**
     * Only VP8 is stored. Any other codec logs a warning and leaves every setting unchanged.
     */
    static void setCodecHardwareAccelerationEnabled(MediaCodec.VideoCodec codec, boolean enable) {
        if (codec == MediaCodec.VideoCodec.VP8) {
            isVp8HwAccelerationEnabled = enable;
        } else {
            Log.w(TAG, "Cannot set codec hardware acceleration preference for " + codec.toString());
        }
    }

    /**
     * Builds a URI-only server entry. Connections created from now on include it.
     */
    static void addIceServer(String stunAddr) {
        Log.d(TAG, "Add Stun Server");
        PeerConnection.IceServer stunServer = new PeerConnection.IceServer(stunAddr);

        synchronized (iceServers) {
            iceServers.add(stunServer);
        }
    }

    /**
     * Credentials are stored in the server entry and passed to every later PeerConnection.
     */
    static void addIceServer(String turnAddr, String username, String password) {
        Log.d(TAG, "Add Turn Server");
        PeerConnection.IceServer turnServer = new PeerConnection.IceServer(turnAddr, username,
                password);

        synchronized (iceServers) {
            iceServers.add(turnServer);
        }
    }

    static void addIceServer(PeerConnection.IceServer server) {
        synchronized (iceServers) {
            iceServers.add(server);
        }
    }

    /**
     * These pass straight to mediaSourceFactory on the caller's thread, without the handler or the
     * class lock.
     */
    static void switchVideoCapturer(ActionCallback<Boolean> callback) {
        mediaSourceFactory.switchCamera(callback);
    }

    static void setCameraParameters(Camera.Parameters parameters) {
        mediaSourceFactory.setCameraParameters(parameters);
    }

    static Camera.Parameters getCameraParameters() {
        return mediaSourceFactory.getCameraParameters();
    }

    static int getCapturerWidth() {
        return mediaSourceFactory.getCapturerWidth();
    }

    static int getCapturerHeight() {
        return mediaSourceFactory.getCapturerHeight();
    }

    /**
     * Releases one reference for each kind of source the stream reports: camera video, screen
     * video, and audio. When a count reaches zero, that source and any capturer it owns are
     * disposed.
     */
    static void onLocalStreamClosed(LocalStream stream) {
        if (stream instanceof LocalCameraStream && stream.hasVideo()) {
            mediaSourceFactory.releaseCameraVideoSourceRef();
        }
        if (stream instanceof LocalScreenStream && stream.hasVideo()) {
            mediaSourceFactory.releaseScreenVideoSourceRef();
        }
        if (stream.hasAudio()) {
            mediaSourceFactory.releaseAudioSourceRef();
        }
    }
}
