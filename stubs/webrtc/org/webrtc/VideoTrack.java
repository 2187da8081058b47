/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * An enabled track passes its source's frames to its renderers and counts them for the stats.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
    private long framesPassed;
    private long bytesPassed;
    private long firstFrameNs;
    private long lastFrameNs;
    private int lastWidth;
    private int lastHeight;

    // A remote track has no source.
    VideoTrack(String id, VideoSource source) {
        super(id, "video");
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    // frame is null for an encoded frame, which is counted but not rendered.
    void onFrame(VideoRenderer.I420Frame frame, int width, int height, int bytes) {
        if (!enabled()) {
            return;
        }
        synchronized (this) {
            long now = System.nanoTime();
            if (framesPassed == 0) {
                firstFrameNs = now;
            }
            lastFrameNs = now;
            framesPassed++;
            bytesPassed += bytes;
            lastWidth = width;
            lastHeight = height;
        }
        if (frame != null) {
            for (VideoRenderer renderer : renderers) {
                renderer.callbacks.renderFrame(frame);
            }
        }
    }

    synchronized long framesPassed() {
        return framesPassed;
    }

    synchronized long bytesPassed() {
        return bytesPassed;
    }

    // The capture format when the capturer gave one, else what the frames show.
    synchronized int frameWidth() {
        return source != null && source.width > 0 ? source.width : lastWidth;
    }

    synchronized int frameHeight() {
        return source != null && source.height > 0 ? source.height : lastHeight;
    }

    synchronized int frameRate() {
        if (source != null && source.framerate > 0) {
            return source.framerate;
        }
        if (framesPassed < 2 || lastFrameNs == firstFrameNs) {
            return 0;
        }
        return (int) Math.round((framesPassed - 1) * 1e9 / (lastFrameNs - firstFrameNs));
    }

    @Override
    public void dispose() {
        renderers.clear();
        if (source != null) {
            source.removeTrack(this);
        }
    }
}
