/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * The source turns the frames its capturer pushes into I420 frames and hands them to its tracks.
 */
package org.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private static final String TAG = "VideoSource";

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    private volatile boolean disposed = false;
    // Output format requested by the capturer; 0 until it asks.
    volatile int width;
    volatile int height;
    volatile int framerate;

    final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
        @Override
        public void onOutputFormatRequest(int w, int h, int fps) {
            width = w;
            height = h;
            framerate = fps;
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int w, int h, int rotation,
                long timeStamp, VideoCapturer.ColorFormat colorFormat) {
            onFrame(data, w, h, rotation, colorFormat);
        }

        @Override
        public void onEncodedFrameCaptured(int w, int h, int fps, int bitrate, int rotation,
                long timeStamp, long nativeEncoder) {
            // An encoded frame has no pixels to render; it only counts as passed.
            if (disposed) {
                return;
            }
            for (VideoTrack track : tracks) {
                track.onFrame(null, w, h, bitrate / 8 / Math.max(fps, 1));
            }
        }
    };

    VideoSource() {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    private void onFrame(byte[] data, int w, int h, int rotation, VideoCapturer.ColorFormat format) {
        if (disposed) {
            return;
        }
        int chromaWidth = (w + 1) / 2;
        int chromaSize = chromaWidth * ((h + 1) / 2);
        int lumaSize = w * h;
        if (data == null || data.length < lumaSize + 2 * chromaSize) {
            Log.w(TAG, "Dropped a frame too short for " + w + "x" + h);
            return;
        }
        ByteBuffer y = ByteBuffer.wrap(data, 0, lumaSize).slice();
        ByteBuffer u;
        ByteBuffer v;
        if (format == VideoCapturer.ColorFormat.NV21) {
            // NV21 interleaves V and U after the Y plane.
            byte[] uPlane = new byte[chromaSize];
            byte[] vPlane = new byte[chromaSize];
            for (int i = 0; i < chromaSize; i++) {
                vPlane[i] = data[lumaSize + 2 * i];
                uPlane[i] = data[lumaSize + 2 * i + 1];
            }
            u = ByteBuffer.wrap(uPlane);
            v = ByteBuffer.wrap(vPlane);
        } else {
            u = ByteBuffer.wrap(data, lumaSize, chromaSize).slice();
            v = ByteBuffer.wrap(data, lumaSize + chromaSize, chromaSize).slice();
        }
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(w, h, rotation,
                new int[] {w, chromaWidth, chromaWidth}, new ByteBuffer[] {y, u, v});
        for (VideoTrack track : tracks) {
            track.onFrame(frame, w, h, data.length);
        }
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
