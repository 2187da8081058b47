/*
 * Options for an external output: source stream id, output resolution, codecs and whether video
 * and audio are included.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.MediaCodec;

public class ExternalOutputOptions {
    private static final String TAG = "WooGeen-ExternalOutputOptions";
    private String streamId = null;
    /**
     * Zero means no resolution has been set; setResolution only replaces these values with
     * positive ones.
     */
    private int resolutionHeight = 0;
    private int resolutionWidth = 0;
    /**
     * The codecs default to VP8 and PCMU, and their accessors are private, so only this class can
     * change them.
     */
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;
    /**
     * Package-visible flags, both true by default, that the two-argument constructor can change.
     */
    boolean enableVideo = true;
    boolean enableAudio = true;

    public ExternalOutputOptions() {

    }
    public ExternalOutputOptions(boolean enableVideo, boolean enableAudio) {
        this.enableVideo = enableVideo;
        this.enableAudio = enableAudio;
    }

    /**
     * A null codec is ignored and the current one is kept.
     */
    private void setVideoCodec(MediaCodec.VideoCodec codec) {
        if (codec != null) {
            this.videoCodec = codec;
        }
    }

    private MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    private void setAudioCodec(MediaCodec.AudioCodec codec) {
        if (codec != null) {
            this.audioCodec = codec;
        }
    }

    private MediaCodec.AudioCodec getAudioCodec() { return audioCodec; }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
    /**
     * Both dimensions must be positive or the whole call is ignored, e.g. (640, 0) keeps the
     * previous width and height.
     */
    public void setResolution(int width, int height) {
        if (width > 0 && height > 0) {
            this.resolutionHeight = height;
            this.resolutionWidth = width;
        }

    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }
}
