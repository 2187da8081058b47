package com.intel.webrtc.base;

import org.webrtc.MediaStream;

/**
 * This class represents a remote camera stream that contains video and audio track from a remote client.
 */
public class RemoteCameraStream extends RemoteStream {
    private static String TAG = "Woogeen-RemoteCameraStream";

    /**
     * Constructor of RemoteCameraStream.
     * @param id Stream id; ignored if null.
     * @param mediaStream The RTC stream of this stream.
     */
    public RemoteCameraStream(String id, MediaStream mediaStream) {
        // RemoteStream marks both video and audio as published here and keeps the given
        // MediaStream.
        super(id, mediaStream);
    }

    /**
     * Constructor of RemoteCameraStream.
     * @param id Stream id; ignored if null.
     * @param hasVideo Whether the stream has video track.
     * @param hasAudio Whether the stream has audio track.
     */
    public RemoteCameraStream(String id, boolean hasVideo, boolean hasAudio) {
        // The flags are stored as given. A null id leaves the stream id at whatever Stream holds.
        super(id, hasVideo, hasAudio);
    }

    /**
     * Constructor of RemoteCameraStream.
     * @param id Stream id; ignored if null.
     * @param remoteUserId The remote user id of this stream.
     * @param hasVideo Whether the stream has video track.
     * @param hasAudio Whether the stream has audio track.
     */
    public RemoteCameraStream(String id, String remoteUserId, boolean hasVideo, boolean hasAudio) {
        // A null remoteUserId keeps the empty-string default, so getRemoteUserId does not return
        // null.
        super(id, remoteUserId, hasVideo, hasAudio);
    }
    
}
