/*
 * Checks how LocalCameraStreamParameters picks a camera and reads the display orientation.
 * TestCameras registers a back camera with id 0 and a front camera with id 1 before each test.
 */
package com.intel.webrtc.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import com.intel.webrtc.base.LocalCameraStreamParameters.CameraType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The camera parameters a local camera stream is opened with. */
@RunWith(RobolectricTestRunner.class)
public class LocalCameraStreamParametersTest {

    @Before
    public void setUp() {
        TestCameras.register();
    }

    @Test
    public void cameraChoiceAndOrientation() throws Exception {
        // The list follows the camera ids: back is id 0 and front is id 1.
        assertArrayEquals(new CameraType[]{CameraType.BACK, CameraType.FRONT},
                LocalCameraStreamParameters.getCameraList());
        LocalCameraStreamParameters p = new LocalCameraStreamParameters(true, true, false);
        assertEquals("the first front camera is the default", 1, p.getCameraId());
        p.setCamera(CameraType.BACK);
        assertEquals(0, p.getCameraId());
        p.setCamera(CameraType.FRONT);
        assertEquals(1, p.getCameraId());

        // With the default display turned to ROTATION_270, setDisplayOrientation stores 270
        // degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        p.setDisplayOrientation(RuntimeEnvironment.getApplication());
        assertEquals(270, p.getOrientation());
    }

    @Test
    public void cameraMistakesAreRefused() throws Exception {
        LocalCameraStreamParameters p = new LocalCameraStreamParameters(true, false, false);
        // UNKNOWN matches no camera and fails with device-not-found. Afterwards the id reads 0.
        WoogeenStreamException none = assertThrows(WoogeenStreamException.class,
                () -> p.setCamera(CameraType.UNKNOWN));
        assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND, none.getCode());
        assertEquals(0, p.getCameraId());
        p.setCamera(CameraType.FRONT);
        // Id 2 is outside the two registered cameras. It is refused, and the front camera id 1
        // stays.
        assertThrows(WoogeenIllegalArgumentException.class, () -> p.setCameraId(2));
        assertEquals(1, p.getCameraId());
        // Neither video nor audio requested is refused at construction with device-not-enabled.
        WoogeenStreamException noMedia = assertThrows(WoogeenStreamException.class,
                () -> new LocalCameraStreamParameters(false, false, false));
        assertEquals(WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED, noMedia.getCode());
    }
}
