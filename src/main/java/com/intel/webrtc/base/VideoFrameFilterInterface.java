package com.intel.webrtc.base;

/**
 * VideoFrameFilterInterface is used to implement a custom filter for texture video frames.
 */
public interface VideoFrameFilterInterface {
    /**
     * Called with a texture frame to be filtered.
     * @param textureId Frame textureId.
     * @param width Frame width.
     * @param height Frame height.
     * @param transformMatrix Frame transformMatrix.
     * @param callback Callback helper for you to apply your filter.
     */
    void filterTextureFrame(int textureId, int width, int height, float[] transformMatrix, FilterCallback callback);
}
