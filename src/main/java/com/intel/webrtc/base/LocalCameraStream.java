package com.intel.webrtc.base;

import android.hardware.Camera;
import android.util.Log;

import org.webrtc.VideoCapturerAndroid;

/**
 * @hide
 * @Class Descrition This Class is LocalCameraStream Class It will generate a
 *        local camera stream that can be published to participants in the same
 *        conference ,if parameters is null, as VideoDevice = true , AudioDevice
 *        = true , useTexture = true
 */
public class LocalCameraStream extends LocalStream {
    private static String TAG = "WooGeen-LocalCameraStream";
    /**
     * @hide
     * @param parameters
     * @throws WoogeenStreamException
     * @Description Create a local camera stream
     */
    public LocalCameraStream(LocalCameraStreamParameters parameters)
            throws WoogeenStreamException {
        // A null argument means video, audio and texture all on. That path can still throw if no
        // EGL context is set or the device has no camera.
        if (parameters == null) {
            parameters = new LocalCameraStreamParameters(true, true, true);
        }
        mediaStream = PCFactory.createMediaStream(parameters);
        // The ID stays empty until setId is called.
        streamId = "";
        // The resolution comes from the factory's capturer after the stream is created, not from
        // the parameters.
        resolutionWidth = PCFactory.getCapturerWidth();
        resolutionHeight = PCFactory.getCapturerHeight();
    }

    /**
     * @hide
     * @param callback
     * @Description Switch camera
     */
    public void switchCamera(ActionCallback<Boolean> callback) {
        PCFactory.switchVideoCapturer(callback);
    }

    @Override
    public synchronized void close() {
        // The factory is notified before the base close runs.
        PCFactory.onLocalStreamClosed(this);
        super.close();
    }

    /**
     * @hide
     * @param parameters
     *           Give parameters to a camera
     */
    public void setCameraParameters(Camera.Parameters parameters) {
        PCFactory.setCameraParameters(parameters);
    }

    /**
     * @hide
     * @return Get current camera's parameters
     */
    public Camera.Parameters getCameraParameters() {
        return PCFactory.getCameraParameters();
    }

    /**
     * @hide
     * @param filter
     *            Set video frame filter
     */
    public static void setFilter(VideoFrameFilterInterface filter) {
        if(filter==null) {
            Log.e(TAG, "Cannot set a null filter");
            return;
        } else {
            VideoCapturerAndroid.setFilter(filter);
        }

    }

    /**
     * @hide
     * Remove video frame filter
     */
    public static void removeFilter(){
        VideoCapturerAndroid.removeFilter();
    }

}
