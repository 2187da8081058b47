/*
 * Conference publish options that add target video and audio codecs to the base options. Both
 * codecs stay null until they are set, and a null argument is rejected with a warning.
 */
package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.MediaCodec;

/**
 * Describe the options when publishing to conference service.
 * <br>
 * It's based on {@link com.intel.webrtc.base.PublishOptions}, target codec can be set here.
 *
 */
public class PublishOptions extends com.intel.webrtc.base.PublishOptions {
    private static final String TAG = "WooGeen-ConferencePublishOptions";
    /**
     * Null means no codec has been chosen; the setters never set it back to null.
     */
    private MediaCodec.VideoCodec videoCodec = null;
    private MediaCodec.AudioCodec audioCodec = null;

    public MediaCodec.VideoCodec getVideoCodec() { return videoCodec; }

    public void setVideoCodec(MediaCodec.VideoCodec videoCodec) {
        // A null codec is logged and ignored, leaving the previous value.
        if(videoCodec == null) {
            Log.w(TAG, "Cannot set video codec to null.");
            return;
        }
        this.videoCodec = videoCodec;
    }

    public MediaCodec.AudioCodec getAudioCodec() { return audioCodec; }

    public void setAudioCodec(MediaCodec.AudioCodec audioCodec) {
        if(audioCodec == null) {
            Log.w(TAG, "Cannot set audio codec to null.");
            return;
        }
        this.audioCodec = audioCodec;
    }
}
