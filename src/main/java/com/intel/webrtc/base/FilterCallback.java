package com.intel.webrtc.base;

/**
 * Callback class used for applying filter to the local stream.
 */
public interface FilterCallback {
    /**
     * Callback result of applying filter.
     * @param trackId LocalStream's trackId, which be applied filter.
     * @param ifSuc Whether the applying filter is successful.
     */
    void onComplete(int trackId, boolean ifSuc);
}
