package com.intel.webrtc.base;

import android.util.Log;

/**
 * Options for publishing a stream. Invalid arguments passed to a setter are
 * logged and ignored, and the currently set value is kept, e.g. if
 * setMaximumVideoBandwidth() is called with a bandwidth of -1, that value is
 * ignored and the original one is kept.
 */
public class PublishOptions {
    private static final String TAG = "WooGeen-PublishOptions";

    private int maxVideoBw;
    private int maxAudioBw;

    /**
     * Both limits start at Integer.MAX_VALUE. They only ever change to a positive value, because
     * the setters reject anything else.
     */
    public PublishOptions() {
        maxVideoBw = Integer.MAX_VALUE;
        maxAudioBw = Integer.MAX_VALUE;
    }

    /**
     * Returns the currently set maximum video bandwidth. Default:
     * Integer.MAX_VALUE.
     */
    public int getMaximumVideoBandwidth() {
        return maxVideoBw;
    }

    /**
     * Sets the maximum video bandwidth. Values not greater than 0 are ignored.
     */
    public void setMaximumVideoBandwidth(int maximumVideoBandwidth) {
        // Zero and negative values are logged and dropped, so the previous video limit stays in
        // force.
        if (maximumVideoBandwidth <= 0) {
            Log.w(TAG, "Invalid bandwidth value " + maximumVideoBandwidth);
            return;
        }
        maxVideoBw = maximumVideoBandwidth;
    }

    /**
     * Returns the currently set maximum audio bandwidth. Default:
     * Integer.MAX_VALUE.
     */
    public int getMaximumAudioBandwidth() {
        return maxAudioBw;
    }

    /**
     * Sets the maximum audio bandwidth. Values not greater than 0 are ignored.
     */
    public void setMaximumAudioBandwidth(int maximumAudioBandwidth) {
        // Same rule as the video setter: a non-positive value leaves the current audio limit
        // unchanged.
        if (maximumAudioBandwidth <= 0) {
            Log.w(TAG, "Invalid bandwidth value " + maximumAudioBandwidth);
            return;
        }
        maxAudioBw = maximumAudioBandwidth;
    }
}
