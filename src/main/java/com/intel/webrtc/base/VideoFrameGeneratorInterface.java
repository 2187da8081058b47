/*
 * Supplies raw video frames with their color format, size and frame rate, plus a release call.
 */
package com.intel.webrtc.base;

import org.webrtc.VideoCapturer;

public interface VideoFrameGeneratorInterface {

    VideoCapturer.ColorFormat getColorFormat();

    int getWidth();

    int getHeight();

    int getFps();

    byte[] generateNextFrame();

    void dispose();
}
