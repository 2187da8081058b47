/*
 * Recording options that name separate video and audio source streams, a recorder id and target
 * codecs. Every setter ignores null, so the ids stay strings and the codecs stay set.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.MediaCodec;

/**
 * Describe the options when Recording a stream in conference service.
 */
public class RecordOptions {
    /**
     * The empty string, not null, is the unset value for each of the three ids.
     */
    private String videoStreamId = "";
    private String audioStreamId = "";
    private String recorderId = "";
    /**
     * The codecs default to VP8 and PCMU until a non-null value replaces them.
     */
    private MediaCodec.VideoCodec videoCodec = MediaCodec.VideoCodec.VP8;
    private MediaCodec.AudioCodec audioCodec = MediaCodec.AudioCodec.PCMU;

    public void setVideoStreamId(String id) {
        if(id != null) {
            this.videoStreamId = id;
        }
    }

    public String getVideoStreamId() {
        return videoStreamId;
    }

    public void setAudioStreamId(String id) {
        if(id != null) {
            this.audioStreamId = id;
        }
    }

    public String getAudioStreamId() {
        return audioStreamId;
    }
    /**
     * As with the stream ids, a null recorder id leaves the current value unchanged.
     */
    public void setRecorderId(String id) {
        if(id != null) {
            this.recorderId = id;
        }
    }

    public String getRecorderId() {
        return recorderId;
    }

    public void setVideoCodec(MediaCodec.VideoCodec codec) {
        if (codec != null) {
            this.videoCodec = codec;
        }
    }

    public MediaCodec.VideoCodec getVideoCodec() {
        return videoCodec;
    }

    public void setAudioCodec(MediaCodec.AudioCodec codec) {
        if (codec != null) {
            this.audioCodec = codec;
        }
    }

    public MediaCodec.AudioCodec getAudioCodec() {
        return audioCodec;
    }
}
