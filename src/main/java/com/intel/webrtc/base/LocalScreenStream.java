package com.intel.webrtc.base;

import android.annotation.TargetApi;

/**
 * @hide
 *
 */
@TargetApi(21)
public class LocalScreenStream extends LocalStream {
    public LocalScreenStream(LocalScreenStreamParameters parameters) {
        // -1 is Activity.RESULT_OK from the projection permission request. A null argument throws
        // NullPointerException here.
        if (parameters.getPermissionCode() != -1) {
            throw new RuntimeException("No permission for sharing screen");
        }
        mediaStream = PCFactory.createMediaStream(parameters);
        resolutionWidth = parameters.getResolutionWidth();
        resolutionHeight = parameters.getResolutionHeight();
    }

    @Override
    public synchronized void close() {
        PCFactory.onLocalStreamClosed(this);
        super.close();
    }
}
