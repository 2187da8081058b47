/*
 * Feeds video frames to a WebRTC capturer observer on a repeating timer, from one of two sources:
 * a frame generator that returns raw byte buffers, or an encoder held as a native handle that is
 * passed along for encoded frames. Each constructor reads size and rate from its source and
 * rejects a null source or non-positive values. initialize stores the observer and marks the
 * capturer ready; startCapture schedules a task that calls doCapture, stopCapture cancels the
 * timer, and dispose cancels it, drops the source and frees the native encoder. doCapture and
 * dispose synchronize on the instance.
 */
package com.intel.webrtc.base;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

class CustomizedVideoCapturer implements VideoCapturer {
    private static final String TAG = "CustomizedVideoCapturer";

    private int width;
    private int height;
    //video frame rate
    private int fps;
    // bitrate for generating an encoded frame
    private int bitrate;
    //video frame default color type
    private ColorFormat colorFormat;

    /**
     * Set only by initialize and cleared by dispose; until it is true, startCapture and doCapture
     * return without doing anything.
     */
    private boolean initialized;
    private VideoFrameGeneratorInterface generator = null;
    /**
     * Zero means no native encoder; only the encoder constructor sets it, and dispose resets it to
     * zero after releasing it.
     */
    private long nativeEncoder = 0;
    private Timer capturingTimer;
    private CapturerObserver observer;

    CustomizedVideoCapturer(VideoFrameGeneratorInterface generator) {
        if (generator == null) {
            throw new RuntimeException("Null generator");
        }
        if (generator.getWidth() <= 0 || generator.getHeight() <= 0
            || generator.getFps() <= 0) {
            throw new RuntimeException("Invalid parameters from generator."
            + "  width: " + generator.getWidth()
            + " height: " + generator.getHeight()
            + " fps: " + generator.getFps());
        }
        this.generator = generator;
        this.width = generator.getWidth();
        this.height = generator.getHeight();
        this.fps = generator.getFps();
        // bitrate and nativeEncoder stay zero on this path, which is what sends doCapture down the
        // raw-frame branch.
        this.colorFormat = generator.getColorFormat();
        initialized = false;
    }

    CustomizedVideoCapturer(VideoEncoderInterface encoder) {
        if (encoder == null) {
            throw new RuntimeException("Null encoder");
        }
        if (encoder.getWidth() <= 0 || encoder.getHeight() <= 0
            || encoder.getFps() <= 0 || encoder.getBitrate() <= 0) {
            throw new RuntimeException("Invalid parameters from encoder."
            + "  width: " + encoder.getWidth()
            + " height: " + encoder.getHeight()
            + " fps: " + encoder.getFps()
            + " bitrate: " + encoder.getBitrate());
        }
        this.width = encoder.getWidth();
        this.height = encoder.getHeight();
        this.fps = encoder.getFps();
        this.bitrate = encoder.getBitrate();
        // generator stays null here, so doCapture takes the encoded-frame branch.
        nativeEncoder = nativeCreateVideoEncoder(encoder);
        initialized = false;
    }

    private synchronized void doCapture() {
        // dispose holds the same lock, so no tick runs beside it and a tick after it does nothing.
        if (!initialized) {
            return;
        }
        // Elapsed milliseconds since boot converted to nanoseconds, for example 1500 ms becomes
        // 1,500,000,000 ns.
        long timeStamp = TimeUnit.MILLISECONDS
                .toNanos(SystemClock.elapsedRealtime());
        // Each constructor sets only one source.
        if (generator != null && nativeEncoder == 0) {
            byte[] frameBuffer = generator.generateNextFrame();
            // Raw frames are always reported unrotated, in the generator's color format.
            int frameRotation = 0;
            observer.onByteBufferFrameCaptured(frameBuffer, width, height,
                    frameRotation, timeStamp, colorFormat);
        } else if (nativeEncoder != 0 && generator == null) {
            int frameRotation = 0;
            // The observer gets the native encoder handle and the stored size, rate and bitrate
            // rather than frame bytes.
            observer.onEncodedFrameCaptured(width, height, fps, bitrate,
                    frameRotation, timeStamp, nativeEncoder);
        } else {
            throw new RuntimeException("Both generator and encoder "
                + "are not null");
        }
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper,
            Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
        // This timer is reused by the first startCapture; a new one is made only after stopCapture
        // has nulled it.
        capturingTimer = new Timer();
        initialized = true;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (!initialized) {
            Log.e(TAG, "startCapture before initialization");
            return;
        }
        // The requested size and rate are ignored. The period uses integer division: fps 30 gives
        // 33 ms, about 30.3 frames per second. Above 1000 fps the period is 0, which Timer
        // rejects.
        // A cancelled Timer takes no new task, so a start after stopCapture gets a new one.
        if (capturingTimer == null) {
            capturingTimer = new Timer();
        }
        // First run has no delay; this overload uses fixed-delay timing, so a late run pushes
        // later runs back rather than letting them catch up.
        capturingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doCapture();
            }
        }, 0, 1000 / fps);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (capturingTimer != null) {
            capturingTimer.cancel();
            // Nulling the cancelled timer is what lets the next startCapture create a fresh one.
            capturingTimer = null;
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        // not supported
        Log.w(TAG, "changeCaptureFormat is not supported");
    }

    @Override
    public synchronized void dispose() {
        if (capturingTimer != null) {
            capturingTimer.cancel();
        }
        if (generator != null) {
            generator = null;
        }
        if (nativeEncoder != 0) {
            // Zeroing the handle right after release keeps a second dispose from releasing it
            // again.
            nativeReleaseVideoEncoder(nativeEncoder);
            nativeEncoder = 0;
        }
        initialized = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private static native long nativeCreateVideoEncoder(
            VideoEncoderInterface encoder);

    private static native void nativeReleaseVideoEncoder(long encoder);
}
