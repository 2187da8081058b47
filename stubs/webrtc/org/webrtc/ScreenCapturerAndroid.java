/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * No screen can be projected on the JVM, so this capturer only tells its source the capture
 * format and delivers no frames; stopping it ends the projection, which calls onStop().
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver observer;
    private boolean capturing = false;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        if (observer != null) {
            observer.onOutputFormatRequest(width, height, framerate);
        }
    }

    @Override
    public synchronized void stopCapture() {
        if (capturing) {
            capturing = false;
            if (mediaProjectionCallback != null) {
                mediaProjectionCallback.onStop();
            }
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (observer != null) {
            observer.onOutputFormatRequest(width, height, framerate);
        }
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
