package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

/**
 * <p>SubscribeOptions contains configurable parameters of subscribing a stream.</p>
 * <p>Example:</p>
 * <pre>
 * SubscribeOptions options = new SubscribeOptions();
 * <br>options.setVideoQualityLevel(VideoQualityLevel.STANDARD);
 * <br>options.setVideoCodec(VideoCodec.VP8);
 * <br>options.setResolution(320, 240);
 * </pre>
 **/
public class SubscribeOptions {
    /**
     * Defaults are VP8, audio and video on, resolution 0 by 0, and no quality level.
     */
    private final static String TAG = "WooGeen-SubscribeOptions";
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    private int resolutionHeight = 0;
    private int resolutionWidth = 0;
    private VideoQualityLevel vql = null;

    /**
     * Available codec quality level settings.
     */
    public enum VideoQualityLevel {

        BEST_QUALITY {
            public String toString() {
                return "BestQuality";
            }
        },
        BETTER_QUALITY {
            public String toString() {
                return "BetterQuality";
            }
        },
        STANDARD {
            public String toString() {
                return "Standard";
            }
        },
        BETTER_SPEED {
            public String toString() {
                return "BetterSpeed";
            }
        },
        BEST_SPEED {
            public String toString() {
                return "BestSpeed";
            }
        },

    }

    /**
     * <p>Set desired resolution for this operation.</p>
     * <p>The resolution is only changed if both width and height are positive.</p>
     * @param width of the resolution.
     * @param height of the resolution.
     */
    public void setResolution(int width, int height) {
        // Width and height are stored together, so a rejected pair leaves the previous resolution
        // intact.
        if (width <= 0 || height <= 0) {
            return;
        }
        resolutionWidth = width;
        resolutionHeight = height;
    }

    /**
     * Both resolution values stay 0 until setResolution is called with two positive values.
     */
    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    /**
     * Get the video codec.
     * @return the video codec
     */
    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    /**
     * Return if this options includes audio.
     * @return true if audio is present, otherwise false.
     */
    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * Return if this options includes video.
     * @return true if video is present, otherwise false.
     */
    public boolean hasVideo() {
        return hasVideo;
    }

    /**
     * Set preferred video codec. A null codec is ignored.
     * @param videoCodec
     *            the video codec
     */
    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        if (videoCodec == null) {
            Log.w(TAG, "Cannot set video codec to null.");
            return;
        }
        this.videoCodec = videoCodec;
    }

    /**
     * Enable audio.
     * @param hasAudio
     *            Should audio be in the subscribed stream.
     */
    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    /**
     * Enable video.
     * @param hasVideo
     *            Should video be in the subscribed stream.
     */
    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    /**
     * Set desired video quality level, {@link VideoQualityLevel}.
     * @param vql is the {@link VideoQualityLevel video quality level}
     */
    public void setVideoQualityLevel(VideoQualityLevel vql) {
        // Unlike setVideoCodec, null is accepted here and clears the level.
        this.vql = vql;
    }

    public VideoQualityLevel getVideoQualityLevel() {
        return vql;
    }

}
