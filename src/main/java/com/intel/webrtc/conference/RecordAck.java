/*
 * Result of a recording request: package code sets the file path, stream id and recorder id, and
 * applications read them through the public getters.
 */
package com.intel.webrtc.conference;

public class RecordAck {
    private String path;
    private String streamId;
    private String recorderId;

    RecordAck() {

    }
    void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }

    void setRecorderId(String recorderId) {
        this.recorderId = recorderId;
    }

    public String getRecorderId() {
        return recorderId;
    }

}
