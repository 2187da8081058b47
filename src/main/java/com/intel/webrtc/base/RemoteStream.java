package com.intel.webrtc.base;

import org.webrtc.MediaStream;

/**
 * This class represents remote stream that contains video and audio track from a remote client.
 * <p>Attribute hasPublishedVideo and hasPublishedAudio indicate whether the publisher published these tracks.
 */
public class RemoteStream extends Stream {
    private static String TAG = "Woogeen-RemoteStream";
    /**
     * Starts empty rather than null. The constructors never store a null, so callers always get a
     * string.
     */
    private String remoteUserId = "";
    /**
     * Every constructor passes through RemoteStream(String, boolean, boolean), which always
     * overwrites both flags.
     */
    private boolean hasPublishedVideo = true;
    private boolean hasPublishedAudio = true;

    /**
     * Get remote user id of this stream. Empty if not set.
     * @return Remote user id.
     */
    public String getRemoteUserId() {
        return this.remoteUserId;
    }

    /**
     * Constructor of RemoteStream. The stream is marked as having video and audio.
     * @param id Stream id; ignored if null.
     * @param mediaStream The RTC stream of this stream.
     */
    protected RemoteStream(String id, MediaStream mediaStream) {
        // Chaining first reuses the null-id handling. The mediaStream must be assigned afterwards
        // because this(...) has to be the first statement.
        this(id, true, true);
        this.mediaStream = mediaStream;
    }

    /**
     * Constructor of RemoteStream.
     * @param id Stream id; ignored if null.
     * @param hasVideo Whether the stream has video track.
     * @param hasAudio Whether the stream has audio track.
     */
    protected RemoteStream(String id, boolean hasVideo, boolean hasAudio) {
        // A null id is skipped, leaving streamId at whatever Stream initialises it to.
        if(id != null) {
            this.streamId = id;
        }
        this.hasPublishedVideo = hasVideo;
        this.hasPublishedAudio = hasAudio;
    }

    /**
     * Constructor of RemoteStream.
     * @param id Stream id; ignored if null.
     * @param remoteUserId The remote user id of this stream; ignored if null.
     * @param hasVideo Whether the stream has video track.
     * @param hasAudio Whether the stream has audio track.
     */
    protected RemoteStream(String id, String remoteUserId, boolean hasVideo, boolean hasAudio) {
        // Id and flags are set first. A null remoteUserId then keeps the empty default.
        this(id, hasVideo, hasAudio);
        if(remoteUserId != null) {
            this.remoteUserId = remoteUserId;
        }
    }

    /**
     * Set the <code>mediaStream</code> field to the provided value.
     * @param mediaStream The provided media stream.
     */
    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    /**
     * Whether the publisher published video track.
     * @return true or false.
     */
    public boolean hasPublishedVideo() {
        return this.hasPublishedVideo;
    }

    /**
     * Whether the publisher published audio track.
     * @return true or false.
     */
    public boolean hasPublishedAudio() {
        return this.hasPublishedAudio;
    }

}
