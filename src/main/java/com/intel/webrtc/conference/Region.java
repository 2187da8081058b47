package com.intel.webrtc.conference;

/**
 * One slot of a mixed-stream layout, built from layout JSON. Values are stored as given, with no
 * range check. The getters are read-only.
 */
public class Region {
    private int id = 0;
    private String streamId = null;
    private double left = 0;
    private double top = 0;
    private double relativeSize = 0;

    Region(int id, String streamId, double left , double top, double relativeSize) {
        this.id = id;
        this.streamId = streamId;
        this.left = left;
        this.top = top;
        this.relativeSize = relativeSize;
    }

    /**
     * @return region id.
     */
    public int getId() {
        return id;
    }

    /**
     * @return the remote stream bind to current region.
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * @return region position left.
     */
    public double getLeft() {
        return left;
    }

    /**
     * @return region position top.
     */
    public double getTop() {
        return top;
    }

    /**
     * @return current region relative size.
     */
    public double getRelativeSize() {
        return relativeSize;
    }
}
