/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    enum ColorFormat {
        I420, NV21
    }

    /**
     * Given by the video source to its capturer in initialize(). Frames pushed here reach the
     * renderers of every enabled track made from that source.
     */
    interface CapturerObserver {
        // The format the capturer delivers: what the source reports as sent size and rate.
        void onOutputFormatRequest(int width, int height, int framerate);

        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation,
                long timeStamp, ColorFormat colorFormat);

        void onEncodedFrameCaptured(int width, int height, int fps, int bitrate, int rotation,
                long timeStamp, long nativeEncoder);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
