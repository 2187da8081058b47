package com.intel.webrtc.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Base of local, remote and external streams: an id, the media stream carrying its tracks, the
 * renderers attached to its video and the attributes sent with a publication.
 */
public abstract class Stream {
    /**
     * Observer of a stream. Streams with their own events extend it, as RemoteMixedStream does.
     */
    public interface StreamObserver {
    }

    protected String streamId = "";
    protected MediaStream mediaStream;
    protected List<StreamObserver> observers = new CopyOnWriteArrayList<StreamObserver>();
    private HashMap<String, String> attributes;
    // Each attached renderer with the VideoRenderer that feeds it from the video track.
    private final Map<VideoRenderer.Callbacks, VideoRenderer> renderers =
            new HashMap<VideoRenderer.Callbacks, VideoRenderer>();

    public String getId() {
        return streamId;
    }

    public void setId(String id) {
        streamId = id;
    }

    /**
     * @return The label of the media stream, or "" when there is none.
     */
    public String getName() {
        return mediaStream == null ? "" : mediaStream.label();
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public boolean hasVideo() {
        return mediaStream != null && !mediaStream.videoTracks.isEmpty();
    }

    public boolean hasAudio() {
        return mediaStream != null && !mediaStream.audioTracks.isEmpty();
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Renders the stream's first video track on the renderer. Attaching it again changes nothing.
     * @throws WoogeenIllegalArgumentException when the renderer is null or there is no video track.
     */
    public synchronized void attach(VideoRenderer.Callbacks renderer) throws WoogeenIllegalArgumentException {
        if (renderer == null) {
            throw new WoogeenIllegalArgumentException("Renderer is null.");
        }
        // The tracks decide, not hasVideo(), which an external stream answers from its source.
        if (mediaStream == null || mediaStream.videoTracks.isEmpty()) {
            throw new WoogeenIllegalArgumentException("No video track to attach the renderer to.");
        }
        if (renderers.containsKey(renderer)) {
            return;
        }
        VideoRenderer videoRenderer = new VideoRenderer(renderer);
        mediaStream.videoTracks.get(0).addRenderer(videoRenderer);
        renderers.put(renderer, videoRenderer);
    }

    /**
     * @throws WoogeenIllegalArgumentException when the renderer is not attached to this stream.
     */
    public synchronized void detach(VideoRenderer.Callbacks renderer) throws WoogeenIllegalArgumentException {
        VideoRenderer videoRenderer = renderers.remove(renderer);
        if (videoRenderer == null) {
            throw new WoogeenIllegalArgumentException("The renderer is not attached to this stream.");
        }
        removeFromTracks(videoRenderer);
    }

    /**
     * Detaches every attached renderer.
     */
    public synchronized void detach() {
        for (VideoRenderer videoRenderer : renderers.values()) {
            removeFromTracks(videoRenderer);
        }
        renderers.clear();
    }

    private void removeFromTracks(VideoRenderer videoRenderer) {
        if (mediaStream != null) {
            for (VideoTrack track : mediaStream.videoTracks) {
                track.removeRenderer(videoRenderer);
            }
        }
    }

    private boolean setEnabled(List<? extends MediaStreamTrack> tracks, boolean enabled) {
        boolean done = !tracks.isEmpty();
        for (MediaStreamTrack track : tracks) {
            done &= track.setEnabled(enabled);
        }
        return done;
    }

    /**
     * @return false when there is no video track.
     */
    public boolean enableVideo() {
        return mediaStream != null && setEnabled(mediaStream.videoTracks, true);
    }

    public boolean disableVideo() {
        return mediaStream != null && setEnabled(mediaStream.videoTracks, false);
    }

    /**
     * @return false when there is no audio track.
     */
    public boolean enableAudio() {
        return mediaStream != null && setEnabled(mediaStream.audioTracks, true);
    }

    public boolean disableAudio() {
        return mediaStream != null && setEnabled(mediaStream.audioTracks, false);
    }

    /**
     * Detaches all renderers and disposes the media stream with its tracks.
     */
    public void close() {
        detach();
        if (mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }
    }

    public void addObserver(StreamObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(StreamObserver observer) {
        observers.remove(observer);
    }
}
