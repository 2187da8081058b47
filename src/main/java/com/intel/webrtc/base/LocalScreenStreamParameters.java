/*
 * Holds the settings for a screen-sharing stream: the permission result code and data intent from
 * the screen-capture request, a MediaProjection callback, a resolution defaulting to 1280 by 720,
 * and an audio flag defaulting to true. LocalScreenStream reads the permission code and
 * resolution, while the package-private getters keep the permission data and callback within this
 * package.
 */
package com.intel.webrtc.base;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

/**
 * @hide
 *
 */
@TargetApi(21)
public class LocalScreenStreamParameters {

    private int resolutionWidth = 1280;
    private int resolutionHeight = 720;

    private boolean audioEnabled = true;

    private int permissionCode;
    private Intent permissionData;
    private MediaProjection.Callback callback;
    private static final String TAG = "WooGeen-LocalScreenStreamParameters";

    /**
     * When no callback is given, a default one is supplied that only logs the projection stopping
     * and then calls the base onStop.
     */
    public LocalScreenStreamParameters(int permissionCode, Intent permissionData) {
        this(permissionCode, permissionData, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                Log.d(TAG, "MediaProjection onStop");
                super.onStop();
            }
        });
    }

    public LocalScreenStreamParameters(int permissionCode, Intent permissionData, MediaProjection.Callback callback) {
        this.permissionCode = permissionCode;
        this.permissionData = permissionData;
        this.callback = callback;
    }

    /**
     * Both dimensions must be positive or neither changes, so setResolution(1920, 0) keeps
     * whatever was set before, which is 1280 by 720 if nothing was.
     */
    public void setResolution(int resolutionWidth, int resolutionHeight) {
        if (resolutionWidth > 0 && resolutionHeight > 0) {
            this.resolutionWidth = resolutionWidth;
            this.resolutionHeight = resolutionHeight;
        } else {
            Log.e(TAG, "Incorrect value for resolution, default resolution (1280 * 720) will be used.");
        }
    }

    public void setHasAudio(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean hasAudio() {
        return this.audioEnabled;
    }

    public int getResolutionWidth() {
        return this.resolutionWidth;
    }

    public int getResolutionHeight() {
        return this.resolutionHeight;
    }

    int getPermissionCode() {
        return this.permissionCode;
    }

    Intent getPermissionData() {
        return this.permissionData;
    }

    MediaProjection.Callback getCallback() {
        return this.callback;
    }
}
