package com.intel.webrtc.base;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/**
 * The cameras every test class of this suite agrees on: 0 = back (orientation 90), 1 = front
 * (orientation 270). LocalCameraStreamParameters counts the cameras once, when it is first loaded,
 * and that count outlives the test class, while Robolectric clears ShadowCamera after every test:
 * so call register() at the start of every test that may touch a camera (first load included).
 * Registering again puts the same two entries back, so extra calls change nothing.
 */
public final class TestCameras {
    private TestCameras() {
    }

    public static void register() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
