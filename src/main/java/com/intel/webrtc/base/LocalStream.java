package com.intel.webrtc.base;

/**
 * @hide
 */
public abstract class LocalStream extends Stream implements Publishable{
    /**
     * These stay 0 until a subclass constructor fills them in.
     */
    protected int resolutionWidth = 0;
    protected int resolutionHeight = 0;

    /**
     * @hide
     *                 Close the stream.
     */
    @Override
    public void close() {
        super.close();
    }
    /**
     * @hide
     * @param id Set streamId
     */
    @Override
    public void setId(String id) {
        // This replaces any ID set earlier, including the empty one given at construction.
        streamId = id;
    }
    /**
     * @hide
     * @return Get stream's video resolution width
     */
    public int getResolutionWidth(){
        return resolutionWidth;
    }
    /**
     * @hide
     * @return Get stream's video resolution height
     */
    public int getResolutionHeight(){
        return resolutionHeight;
    }
}
