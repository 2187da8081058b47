package com.intel.webrtc.base;

/**
 * A stream the conference pulls from an RTSP or RTMP URL: it is published by its URL and has no
 * local media.
 */
public class ExternalStream extends Stream implements Publishable {
    private final String url;
    private final boolean hasVideo;
    private final boolean hasAudio;
    private String transport = "";
    private int bufferSize = 0;

    /**
     * @param url Source URL; null is taken as "", which publish refuses.
     * @param hasVideo Whether the source has video.
     * @param hasAudio Whether the source has audio.
     */
    public ExternalStream(String url, boolean hasVideo, boolean hasAudio) {
        this.url = url == null ? "" : url;
        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean hasVideo() {
        return hasVideo;
    }

    @Override
    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * @return "tcp" or "udp" when set, "" (the server's choice) otherwise.
     */
    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport == null ? "" : transport;
    }

    /**
     * @return The buffer size the server uses for the source, 0 (its default) unless set.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
