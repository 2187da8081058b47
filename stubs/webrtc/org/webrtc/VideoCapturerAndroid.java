/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * The camera capturer opens the camera named in its device name ("Camera N, Facing front,
 * Orientation 90") through android.hardware.Camera and pushes its NV21 preview frames to the
 * video source. A capturer that uses textures shows each frame to the filter set, if any.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import com.intel.webrtc.base.FilterCallback;
import com.intel.webrtc.base.VideoFrameFilterInterface;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each capture call (start, change format, switch, stop, dispose) closes or reopens the camera
 * under this object's lock, and every preview frame then flows through onFrame to the source's
 * observer with the stored orientation, while the filter is one static value shared by all
 * capturers.
 */
public class VideoCapturerAndroid implements CameraVideoCapturer {
    private static final Pattern DEVICE_NAME =
            Pattern.compile("Camera (\\d+), Facing \\w+, Orientation (\\d+)");

    private static VideoFrameFilterInterface filter;

    private final CameraEventsHandler eventsHandler;
    private final boolean useTexture;
    private int cameraId;
    private int orientation;
    private CapturerObserver observer;
    private Camera camera;
    private int width;
    private int height;
    private int framerate;
    private boolean firstFrame;

    public VideoCapturerAndroid(String deviceName, CameraEventsHandler eventsHandler,
            boolean useTexture) {
        Matcher matcher = DEVICE_NAME.matcher(deviceName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown camera device name: " + deviceName);
        }
        this.cameraId = Integer.parseInt(matcher.group(1));
        this.orientation = Integer.parseInt(matcher.group(2));
        this.eventsHandler = eventsHandler;
        this.useTexture = useTexture;
    }

    public static synchronized void setFilter(VideoFrameFilterInterface frameFilter) {
        filter = frameFilter;
    }

    public static synchronized void removeFilter() {
        filter = null;
    }

    private static synchronized VideoFrameFilterInterface getFilter() {
        return filter;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (openCamera() && observer != null) {
            observer.onOutputFormatRequest(width, height, framerate);
        }
    }

    private boolean openCamera() {
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening("Camera " + cameraId);
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Cannot open camera " + cameraId + ": " + e.getMessage());
            }
            return false;
        }
        // The requested size and rate go to the camera unchanged, unlike WebRTC's capturer, which
        // first picks the closest format the camera supports.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate(framerate);
        camera.setParameters(parameters);
        firstFrame = true;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera previewCamera) {
                onFrame(data, previewCamera);
            }
        });
        camera.startPreview();
        return true;
    }

    private void onFrame(byte[] data, Camera previewCamera) {
        if (firstFrame && eventsHandler != null) {
            eventsHandler.onFirstFrameAvailable();
        }
        firstFrame = false;
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        VideoFrameFilterInterface frameFilter = getFilter();
        if (useTexture && frameFilter != null) {
            // There is no texture on the JVM: the filter is shown the frame's size and the frame
            // goes on as it is.
            frameFilter.filterTextureFrame(0, size.width, size.height,
                    new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                    new FilterCallback() {
                        @Override
                        public void onComplete(int trackId, boolean ifSuc) {
                        }
                    });
        }
        if (observer != null) {
            observer.onByteBufferFrameCaptured(data, size.width, size.height, orientation,
                    TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()), ColorFormat.NV21);
        }
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        closeCamera();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (camera != null) {
            closeCamera();
            if (openCamera() && observer != null) {
                observer.onOutputFormatRequest(width, height, framerate);
            }
        }
    }

    @Override
    public synchronized void dispose() {
        closeCamera();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        // The switch runs at once on the calling thread, unlike WebRTC's capturer, which posts it
        // to its camera thread and calls the handler from there.
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (switchHandler != null) {
                switchHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        boolean opened;
        synchronized (this) {
            boolean capturing = camera != null;
            closeCamera();
            cameraId = (cameraId + 1) % count;
            Camera.getCameraInfo(cameraId, info);
            orientation = info.orientation;
            opened = !capturing || openCamera();
        }
        if (switchHandler == null) {
            return;
        }
        if (opened) {
            switchHandler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            switchHandler.onCameraSwitchError("Cannot open camera " + cameraId);
        }
    }

    public synchronized Camera.Parameters getCameraParameters() {
        return camera == null ? null : camera.getParameters();
    }

    public synchronized void setCameraParameters(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }
}
