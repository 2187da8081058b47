package com.intel.webrtc.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturerAndroid;

/**
 * @hide
 */
public class LocalCameraStreamParameters {

    private int cameraId;
    private int fps;
    private int resolutionWidth;
    private int resolutionHeight;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean hasInitOrientation;
    private int orientation;
    private boolean useTexture = true;

    private static int cameraNum;
    private static boolean hasCamera;
    private static CameraType[] cameraList;
    private static CameraVideoCapturer.CameraEventsHandler cameraEventsHandler;
    private static final String TAG = "WooGeen-LocalCameraStreamParameters";

    static {
        cameraNum = Camera.getNumberOfCameras();
        cameraList = new CameraType[cameraNum];
        if (cameraNum < 1) {
            hasCamera = false;
        } else {
            hasCamera = true;
            initCameraList();
        }
    }

    /**
     * This struct is used to denote camera types supported.
     */
    public enum CameraType {
        /**
         * Back camera.
         */
        BACK,
        /**
         * Front camera.
         */
        FRONT,
        /**
         * Unknown camera type.
         */
        UNKNOWN };
    /**
     * The constructor with mandatory parameters. Video and audio can't be false
     * at the same time. At least one of them should be true.
     *
     * @param hasVideo
     *            Set whether video is enabled or not.
     * @param hasAudio
     *            Set whether audio is enabled or not.
     * @throws WoogeenStreamException
     *             Throws this exception when both video and audio are set to
     *             false, or no camera is available.
     */
    @Deprecated
    public LocalCameraStreamParameters(boolean hasVideo, boolean hasAudio)
            throws WoogeenStreamException {
        this(hasVideo, hasAudio, true);
    }

    /**
     * The constructor with mandatory parameters. Video and audio can't be false
     * at the same time. At least one of them should be true.
     *
     * @param hasVideo
     *            Set whether video is enabled or not.
     * @param hasAudio
     *            Set whether audio is enabled or not.
     * @param useTexture Whether use texture or not, default to true.
     * @throws WoogeenStreamException  Throws this exception when both video and audio are set to
     *              false, or no camera is available.
     */
    public LocalCameraStreamParameters(boolean hasVideo, boolean hasAudio, boolean useTexture)
            throws WoogeenStreamException {
        // check exception
        if (!hasVideo && !hasAudio) {
            throw new WoogeenStreamException(
                    "video and audio for stream parameters are set to false, actually,"
                            + " it needs set at least one parameter as true!",
                    WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_ENABLED);
        }
        // This check runs before any field is set, even for audio-only parameters with useTexture
        // true.
        if (useTexture && !ClientContext.getEglContextSet()) {
            throw new RuntimeException("Local EglContext is not set." +
                    "Please set useTexture as false or use ClientContext.setVideoHardwareAccelerationOptions");
        }

        hasInitOrientation = false;
        if (hasAudio) {
            audioEnabled = true;
        }

        if (hasVideo) {
            if (!hasCamera) {
                throw new WoogeenStreamException("The device does not have a camera!",
                        WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
            }
            // When video is off, fps, resolution and camera ID keep their zero defaults.
            fps = 30;
            orientation = 0;
            cameraId = 0;

            // Prefer the first front camera; otherwise camera 0 is used.
            for (int i = 0; i < cameraNum; ++i) {
                if (cameraList[i] != null && cameraList[i] == CameraType.FRONT) {
                    cameraId = i;
                    break;
                }
            }

            setResolution(320, 240);
            videoEnabled = true;
        }

        this.useTexture = useTexture;
        // The handler is static, so each new instance replaces the one that every instance's
        // getVideoCapturer passes to the capturer.
        cameraEventsHandler = new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription)
            {
                Log.d(TAG,"onCameraError " + errorDescription);
            }
            @Override
            public void onCameraDisconnected()
            {

            }
            @Override
            public void onCameraFreezed(String errorDescription)
            {
                Log.d(TAG,"onCameraFreezed " + errorDescription);
            }
            @Override
            public void onCameraOpening(String cameraName)
            {

            }
            @Override
            public void onFirstFrameAvailable()
            {
                Log.d(TAG,"onFirstFrameAvailable");
            }
            @Override
            public void onCameraClosed()
            {
                Log.d(TAG,"onCameraClosed ");
            }
        };

    }

    /**
     * One CameraInfo is reused for every ID. Any facing other than back counts as FRONT.
     */
    private static void initCameraList() {
        if (cameraNum == 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraNum; ++i) {
            Camera.getCameraInfo(i, info);
            if (info == null) {
                cameraList[i] = CameraType.UNKNOWN;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraList[i] = CameraType.BACK;
            } else {
                cameraList[i] = CameraType.FRONT;
            }
        }
    }

    /**
     * Return available cameras in <code>CameraType</code> array. Array index
     * indicates Camera ID.
     *
     * @return Available cameras in <code>CameraType</code> array.
     */
    public static CameraType[] getCameraList() {
        // This returns the shared static array itself, so changes made by a caller are seen by all
        // callers.
        return cameraList;
    }

    /**
     * Set the resolution of the camera. This allows applications to select a
     * different camera resolution. To keep video smooth it is recommended to
     * set 640*480. Worst case, at least 320*240.
     *
     * @param width
     *            resolution width
     * @param height
     *            resolution height
     * @throws WoogeenStreamException Throws when the device does not have a camera.
     */
    public void setResolution(int width, int height) throws WoogeenStreamException {
        if (!hasCamera) {
            throw new WoogeenStreamException("The device does not have a camera!",
                    WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);
        }

        /* Make width and height positive. */
        if (width <= 0) {
            width = 1 - width;
        }
        if (height <= 0) {
            height = 1 - height;
        }
        resolutionWidth = width;
        resolutionHeight = height;
    }

    /**
     * Set the display orientation of the preview images from the current
     * rotation of the default display.
     * @param context The application's context.
     */
    public void setDisplayOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        hasInitOrientation = true;
    }

    /**
     * Rounds to the nearest multiple of 90 within 0 to 270, using truncating division. For
     * example, 100 gives (145/90)%4 = 1, which is 90. -100 gives (-145/90)%4 = -1, then (-1+4)%4 =
     * 3, which is 270.
     */
    private void setDisplayOrientation(int orientation) {
        hasInitOrientation = true;
        if (orientation > 0) {
            this.orientation = ((orientation +45)/90%4+4)%4*90;
        } else {
            this.orientation = ((orientation -45)/90%4+4)%4*90;
        }
    }

    /**
     * Set the preferred framerate in frames per second. Values below 15
     * are raised to 15.
     *
     * @param fps
     *            frame rate
     */
    public void setFps(int fps) {
        // Only a lower bound is applied. High values pass through unchanged.
        if (fps < 15)
            fps = 15;
        this.fps = fps;
    }

    /**
     * Set the camera ID. By default the first front camera is chosen, or
     * camera 0 if there is none.
     *
     * @param cameraId
     *            camera ID
     * @throws WoogeenIllegalArgumentException Throws this exception when the camera ID is illegal.
     */
    public void setCameraId(int cameraId) throws WoogeenIllegalArgumentException {
        if (!isIdLegal(cameraId))
            throw new WoogeenIllegalArgumentException("Illegal camera ID!");
        else
            this.cameraId = cameraId;
    }

    /**
     * Set the camera by the camera type. Default front camera.
     *
     * @param cameraType
     *            camera type
     * @throws WoogeenStreamException Throws this exeption when there is no camera of this type.
     */
    public void setCamera(CameraType cameraType) throws WoogeenStreamException {
        // The ID is reset before the search, so when the exception is thrown cameraId is left at
        // 0, not at its earlier value.
        cameraId = 0;
        for (int i = 0; i < cameraNum; ++i) {
            if (cameraList[i] == cameraType) {
                cameraId = i;
                return;
            }
        }
        throw new WoogeenStreamException("The device doesn't have any "
                + cameraType.name() + " camera.",
                WoogeenStreamException.Code.STREAM_LOCAL_DEVICE_NOT_FOUND);

    }

    private static boolean isIdLegal (int cameraID) {
        // Valid IDs run from 0 to cameraNum-1. With no cameras, every ID is illegal.
        return cameraID >= 0 && cameraID < cameraNum;
    }

    int getCameraId() {
        return cameraId;
    }

    int getFps() {
        return fps;
    }

    int getResolutionWidth() {
        return resolutionWidth;
    }

    int getResolutionHeight() {
        return resolutionHeight;
    }

    int getOrientation() {
        return orientation;
    }

    boolean hasVideo(){
        return videoEnabled;
    }

    boolean hasAudio(){
        return audioEnabled;
    }

    VideoCapturerAndroid getVideoCapturer() throws WoogeenStreamException {
        VideoCapturerAndroid videoCapturer = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // An ID the system rejects raises a RuntimeException here, which the catch turns into
            // STREAM_LOCAL_ACCESS_DENIED.
            Camera.getCameraInfo(cameraId, info);
            String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
            String deviceName = "Camera " + cameraId + ", Facing " +
                    facing + ", Orientation " + info.orientation;
            videoCapturer = new VideoCapturerAndroid(deviceName, cameraEventsHandler, useTexture);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new WoogeenStreamException("Cannot create video capturer", WoogeenStreamException.Code.STREAM_LOCAL_ACCESS_DENIED);
        }
        return videoCapturer;
    }
}
