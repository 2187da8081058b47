/*
 * Builds a local screen-sharing stream from LocalScreenStreamParameters, refusing unless the
 * screen-capture permission code equals Activity.RESULT_OK. The resolution is copied from the
 * parameters, and close notifies PCFactory before the base close.
 */
package com.intel.webrtc.base;

import android.annotation.TargetApi;
import android.app.Activity;

/**
 * @hide
 *
 */
@TargetApi(21)
public class LocalScreenStream extends LocalStream {
    public LocalScreenStream(LocalScreenStreamParameters parameters) {
        // A null argument throws NullPointerException here.
        if (parameters.getPermissionCode() != Activity.RESULT_OK) {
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
