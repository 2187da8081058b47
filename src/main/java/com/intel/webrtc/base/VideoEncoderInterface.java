package com.intel.webrtc.base;

/**
 * The interface provides an external video encoder.
 * Developers can use their own external encoder to encode video frames.
 */
public interface VideoEncoderInterface {
    /**
     * @param needKeyFrame Whether this encoding frame needs to be a key frame.
     */
    byte[] encodeOneFrame(boolean needKeyFrame);

    /**
     * Get current setting width.
     * @return The setting width.
     */
    int getWidth();

    /**
     * Get current setting height.
     * @return The setting height.
     */
    int getHeight();

    /**
     * Get current setting frame rate.
     * @return The setting frame rate.
     */
    int getFps();

    /**
     * Get current setting bit rate.
     * @return The setting bit rate.
     */
    int getBitrate();
}
