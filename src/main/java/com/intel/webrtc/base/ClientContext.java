package com.intel.webrtc.base;

import android.content.Context;

import org.webrtc.EglBase;

/**
 * Process-wide settings of the WebRTC engine. The application context must be set first: the
 * engine's factory is made there.
 */
public class ClientContext {
    private static boolean eglContextSet = false;
    private static boolean customizedVideoEncoderEnabled = false;

    private ClientContext() {
    }

    /**
     * Initializes the engine's globals with the application context.
     */
    public static synchronized void setApplicationContext(Context context) {
        PeerConnectionChannel.init(context);
    }

    /**
     * Sets the EGL contexts used for local (capture, encode) and remote (decode) video. Local camera
     * streams that use textures need it.
     */
    public static synchronized void setVideoHardwareAccelerationOptions(EglBase.Context localEglContext,
            EglBase.Context remoteEglContext) {
        PCFactory.setVideoHardwareAccelerationOptions(localEglContext, remoteEglContext);
        eglContextSet = true;
    }

    public static synchronized boolean getEglContextSet() {
        return eglContextSet;
    }

    /**
     * Turns on encoding by the application's VideoEncoderInterface, which LocalCustomizedStream
     * needs for an encoder.
     */
    public static synchronized void enableCustomizedVideoEncoder() {
        PCFactory.enableCustomizedVideoEncoder();
        customizedVideoEncoderEnabled = true;
    }

    public static synchronized boolean isCustomizedVideoEncoderEnabled() {
        return customizedVideoEncoderEnabled;
    }
}
