/*
 * Wraps a WebRTC stream for the SDK. setStream records the stream and derives its type from its
 * runtime class. The public methods pass attach, detach, enable and disable calls through to that
 * stream, turning library argument errors into StreamException. Audio, video and improve flags and
 * the user id are stored alongside for callers. setStream must run before any method that touches
 * the stream.
 */
package com.bokecc.sskt.base;

import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bokecc.sskt.base.exception.StreamException;
import com.bokecc.sskt.base.renderer.CCSurfaceRenderer;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;
import com.intel.webrtc.conference.RemoteMixedStream;

/**
 * 流信息
 */

public class CCStream {
    public static final int LOCAL = 0;
    public static final int REMOTE_NORMAL = 1;
    public static final int REMOTE_MIX = 2;
    public static final int REMOTE_SCREEN = 3;

    /**
     * One of LOCAL, REMOTE_NORMAL, REMOTE_MIX or REMOTE_SCREEN, set only by setStream; it stays 0,
     * which equals LOCAL, until setStream runs.
     */
    private int streamType;
    private boolean remoteIsLocal = false; // 远端流是否和本地流一样
    private Stream stream;
    @Nullable
    private String userId;

    private boolean hasAudio;
    private boolean hasVideo;

    private boolean hasImprove;

    void setUserid(String userid) {
        this.userId = userid;
    }

    void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean getHasImprove() {
        return hasImprove;
    }

    public void setHasImprove(boolean hasImprove) {
        this.hasImprove = hasImprove;
    }

    /**
     * A LocalCameraStream gives LOCAL. Any other value, null included, starts as REMOTE_NORMAL and
     * is narrowed to REMOTE_MIX or REMOTE_SCREEN by its class, so a plain remote stream stays
     * REMOTE_NORMAL.
     */
    void setStream(Stream stream) {
        this.stream = stream;
        if (stream instanceof LocalCameraStream) {
            streamType = LOCAL;
        } else {
            streamType = REMOTE_NORMAL;
            if (stream instanceof RemoteMixedStream) {
                streamType = REMOTE_MIX;
            } else if(stream instanceof RemoteScreenStream) {
                streamType = REMOTE_SCREEN;
            }
        }
    }

    public boolean isRemoteIsLocal() {
        return remoteIsLocal;
    }

    void setRemoteIsLocal(boolean remoteIsLocal) {
        this.remoteIsLocal = remoteIsLocal;
    }

    Stream getStream() {
        return stream;
    }

    @Nullable
    public Camera.Parameters getCameraParameters() {
        // Camera parameters exist only for a local camera stream; remote streams give null.
        if (stream instanceof LocalCameraStream) {
            return ((LocalCameraStream) stream).getCameraParameters();
        } else {
            return null;
        }
    }

    /**
     * Unlike the getter, this throws for any non-local stream rather than ignoring the call.
     */
    public void setCameraParameters(@NonNull Camera.Parameters cameraParameters) {
        if (stream instanceof LocalCameraStream) {
            ((LocalCameraStream) stream).setCameraParameters(cameraParameters);
        } else {
            throw new RuntimeException("only LocalCameraStream can setCameraParameters");
        }
    }

    /**
     * The library's WoogeenIllegalArgumentException is rethrown as StreamException carrying only
     * its message, so callers handle a single checked type.
     */
    public void attach(CCSurfaceRenderer surfaceRenderer) throws StreamException {
        try {
            stream.attach(surfaceRenderer);
        } catch (WoogeenIllegalArgumentException e) {
            throw new StreamException(e.getMessage());
        }
    }

    public void detach(CCSurfaceRenderer surfaceRenderer) throws StreamException {
        try {
            stream.detach(surfaceRenderer);
        } catch (WoogeenIllegalArgumentException e) {
            throw new StreamException(e.getMessage());
        }
    }

    /**
     * This overload declares no exception and does not convert library errors.
     */
    public void detach() {
        stream.detach();
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public void disableVideo() {
        stream.disableVideo();
    }

    public void disableAudio() {
        stream.disableAudio();
    }

    public void enableVideo() {
        stream.enableVideo();
    }

    public void enableAudio() {
        stream.enableAudio();
    }

    public String getStreamId() {
        return stream.getId();
    }

    public int getStreamType() {
        return streamType;
    }
}
