package com.intel.webrtc.base;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * ShadowCamera that remembers the camera opened last, which the SDK keeps to itself, so a test
 * can play the device and push preview frames. Use with {@code @Config(shadows = OpenedCamera.class)}.
 */
@Implements(Camera.class)
public class OpenedCamera extends ShadowCamera {
    private static Camera last;

    @Implementation
    protected static Camera open(int cameraId) {
        last = ShadowCamera.open(cameraId);
        return last;
    }

    /** One blank NV21 preview frame of the preview size, from the camera opened last. */
    public static void pushFrame() {
        Camera.Size size = last.getParameters().getPreviewSize();
        shadowOf(last).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
