/*
 * Exercises camera, screen and customized local streams through their public methods. OpenedCamera
 * is the camera shadow, and TestCameras registers the cameras before each test. Streams made
 * through keep are gathered in streams, so tearDown closes each of them and removes any camera
 * filter even when a test fails midway. answer builds the switchCamera callback that logs front,
 * back or the failure message into answers. Generator is the frame source for customized streams,
 * and Frames counts rendered frames.
 */
package com.intel.webrtc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;

/** Camera, screen and customized local streams used directly. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenedCamera.class)
public class LocalStreamsTest {
    /**
     * Every stream a test opens through keep, closed in tearDown.
     */
    private final List<LocalStream> streams = new ArrayList<>();
    /**
     * switchCamera outcomes and screen-projection stops, in arrival order.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        TestCameras.register();
    }

    @After
    public void tearDown() {
        LocalCameraStream.removeFilter();
        for (LocalStream stream : streams) {
            stream.close();
        }
    }

    private <T extends LocalStream> T keep(T stream) {
        streams.add(stream);
        return stream;
    }

    /**
     * A video stream from the default front camera, with audio as requested.
     */
    private LocalCameraStream camera(boolean audio) throws Exception {
        return keep(new LocalCameraStream(new LocalCameraStreamParameters(true, audio, false)));
    }

    /**
     * onSuccess reports whether the camera is now the front one.
     */
    private ActionCallback<Boolean> answer() {
        return new ActionCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isFront) {
                answers.add(isFront ? "front" : "back");
            }

            @Override
            public void onFailure(WoogeenException e) {
                answers.add(e.getMessage());
            }
        };
    }

    @Test
    public void cameraStreamSwitchesAndFilters() throws Exception {
        EglBase egl = EglBase.create();
        // The application context and EGL contexts are set before the stream is built. With null
        // parameters the stream comes out as 320x240 at 30 fps from the front camera.
        ClientContext.setApplicationContext(RuntimeEnvironment.getApplication());
        ClientContext.setVideoHardwareAccelerationOptions(egl.getEglBaseContext(), egl.getEglBaseContext());
        LocalCameraStream stream = keep(new LocalCameraStream(null)); // video, audio, textures
        assertTrue(stream.hasVideo() && stream.hasAudio());
        assertEquals(320, stream.getResolutionWidth());
        assertEquals(240, stream.getResolutionHeight());
        assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(30, stream.getCameraParameters().getPreviewFrameRate());
        // Front to back answers false, logged as back, and reopens camera id 0.
        stream.switchCamera(answer());
        assertEquals("[back]", answers.toString());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        AtomicInteger filtered = new AtomicInteger();
        // The filter counts each frame pushed through OpenedCamera.
        LocalCameraStream.setFilter((texture, width, height, matrix, callback) -> filtered.incrementAndGet());
        OpenedCamera.pushFrame();
        LocalCameraStream.setFilter(null); // refused: the filter stays
        OpenedCamera.pushFrame();
        // Two pushes are counted because the null filter was refused and the counting one stayed.
        assertEquals(2, filtered.get());
        // After removeFilter, a third push is not counted.
        LocalCameraStream.removeFilter();
        OpenedCamera.pushFrame();
        assertEquals(2, filtered.get());

        stream.close();
        // Closing the only stream on the camera releases it, so no parameters and no video track
        // remain.
        assertNull("the camera is closed", stream.getCameraParameters());
        assertFalse(stream.hasVideo());
    }

    @Test
    public void cameraThatCannotBeOpenedFailsTheStream() throws Exception {
        LocalCameraStreamParameters p = new LocalCameraStreamParameters(true, false, false);
        // The parameters were built while the camera still existed. The failure therefore happens
        // in the stream constructor.
        ShadowCamera.clearCameraInfo(); // the camera is gone when the stream asks for it
        WoogeenStreamException e = assertThrows(WoogeenStreamException.class, () -> new LocalCameraStream(p));
        assertEquals("Cannot create video capturer", e.getMessage());
        TestCameras.register();
        // Once the cameras are back, a new stream's close must release the camera fully. A failed
        // stream that still counted as a user would keep it open, as the shared-camera test shows.
        LocalCameraStream later = camera(false);
        later.close();
        assertNull("the failed stream holds no camera reference", later.getCameraParameters());
    }

    @Test
    public void sharedCameraIsNotSwitchedUnderAnotherStream() throws Exception {
        LocalCameraStream first = camera(false);
        LocalCameraStreamParameters p = new LocalCameraStreamParameters(true, false, false);
        // Asks for 640x480 from the back camera, but the front camera is already open at 320x240
        // and is shared as it is.
        p.setResolution(640, 480);
        p.setCamera(LocalCameraStreamParameters.CameraType.BACK);
        LocalCameraStream second = keep(new LocalCameraStream(p));
        assertEquals("the open camera is shared as it is", 320, second.getResolutionWidth());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A switch is refused while another stream uses the same capturer.
        second.switchCamera(answer());
        // Once first is closed, second is the only user, so the next switch reaches the back
        // camera.
        first.close();
        assertNotNull("still open for the second stream", second.getCameraParameters());
        second.switchCamera(answer());
        second.close();
        // After close no camera is open, and the switch fails with that message.
        second.switchCamera(answer());
        assertEquals("[Another stream is using the same videocapturer, switch video capturer failed,"
                + " back, No camera is open so far, so cannot switch the camera]", answers.toString());
    }

    @Test
    public void screenStreamEndsProjectionOnClose() {
        LocalScreenStreamParameters p = new LocalScreenStreamParameters(Activity.RESULT_OK, new Intent(),
                new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        answers.add("stopped");
                    }
                });
        // A zero width is ignored, so the default 1280 remains.
        p.setResolution(0, 600); // ignored
        assertEquals(1280, p.getResolutionWidth());
        p.setResolution(800, 600);
        p.setHasAudio(false);
        LocalScreenStream stream = keep(new LocalScreenStream(p));
        assertEquals(800, stream.getResolutionWidth());
        assertEquals(600, stream.getResolutionHeight());
        assertTrue(stream.hasVideo());
        assertFalse(stream.hasAudio());
        // Closing the stream stops the media projection, which fires its onStop callback.
        stream.close();
        assertEquals("[stopped]", answers.toString());

        // A cancelled permission result is refused when the stream is created.
        RuntimeException denied = assertThrows(RuntimeException.class, () -> new LocalScreenStream(
                new LocalScreenStreamParameters(Activity.RESULT_CANCELED, null)));
        assertEquals("No permission for sharing screen", denied.getMessage());
    }

    @Test
    public void customizedStreamRendersGeneratedFrames() throws Exception {
        Generator generator = new Generator(30);
        LocalCustomizedStream stream = keep(new LocalCustomizedStream(generator, false));
        assertEquals(16, stream.getResolutionWidth());
        Frames frames = new Frames();
        stream.attach(frames);
        // Polls for up to 500 × 10 ms = 5 s until three frames have been rendered.
        for (int i = 0; i < 500 && frames.got.size() < 3; i++) {
            Thread.sleep(10);
        }
        assertTrue(frames.got.size() >= 3);
        assertEquals(16, frames.got.get(0).height);

        stream.close();
        // After close, at most the one frame already requested may still be asked for.
        int asked = generator.asked.get();
        Thread.sleep(150);
        assertTrue("at most one frame was under way", generator.asked.get() <= asked + 1);
    }

    @Test
    public void customizedCapturerStartsAgainAndDisposeWaitsForItsFrame() throws Exception {
        Generator generator = new Generator(30);
        CustomizedVideoCapturer capturer = new CustomizedVideoCapturer(generator);
        // The capturer is driven directly, with a video source as its consumer.
        VideoSource source = PCFactory.createVideoSource(capturer);
        capturer.startCapture(0, 0, 0);
        capturer.stopCapture();
        // From here on, each generated frame blocks until hold is released.
        generator.hold = new CountDownLatch(1);
        int asked = generator.asked.get();
        capturer.startCapture(0, 0, 0); // a stopped capture starts again
        // Waits until the generator has been asked for a frame, which is now blocked on hold.
        for (int i = 0; i < 500 && generator.asked.get() == asked; i++) {
            Thread.sleep(10);
        }
        Thread dispose = new Thread(capturer::dispose);
        dispose.start();
        // After 200 ms dispose must still be running, since it waits for the blocked frame.
        // Releasing hold lets both finish.
        dispose.join(200);
        assertTrue("dispose waits for the frame under way", dispose.isAlive());
        generator.hold.countDown();
        dispose.join();
        source.dispose();
    }

    @Test
    public void customizedStreamMistakesAreRefused() {
        // The customized encoder path is off by default, so a stream built from an encoder is
        // refused.
        assertFalse(ClientContext.isCustomizedVideoEncoderEnabled());
        VideoEncoderInterface encoder = new VideoEncoderInterface() {
            @Override public byte[] encodeOneFrame(boolean needKeyFrame) { return new byte[0]; }
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public int getFps() { return 30; }
            @Override public int getBitrate() { return 100; }
        };
        RuntimeException e = assertThrows(RuntimeException.class, () -> new LocalCustomizedStream(encoder, false));
        assertEquals("Customized video encoder isn't enabled.", e.getMessage());
        // A generator with fps 0 is refused as invalid parameters.
        e = assertThrows(RuntimeException.class, () -> new LocalCustomizedStream(new Generator(0), false));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid parameters from generator."));
    }

    @Test
    public void enableDisableTracks() throws Exception {
        LocalCameraStream stream = camera(true);
        Frames frames = new Frames();
        stream.attach(frames);
        MediaStream media = stream.getMediaStream();
        // Disabling video disables the track, and frames pushed meanwhile reach no renderer.
        assertTrue(stream.disableVideo());
        assertFalse(media.videoTracks.get(0).enabled());
        OpenedCamera.pushFrame();
        assertEquals("no frames with video disabled", 0, frames.got.size());
        assertTrue(stream.enableVideo());
        OpenedCamera.pushFrame();
        assertEquals(1, frames.got.size());
        assertTrue(stream.disableAudio());
        assertFalse(media.audioTracks.get(0).enabled());
        assertTrue(stream.enableAudio());
        assertTrue(media.audioTracks.get(0).enabled());

        LocalCameraStream silent = camera(false);
        // A stream opened without audio has no audio track to enable or disable, so both calls
        // answer false.
        assertFalse("no audio track", silent.enableAudio());
        assertFalse(silent.disableAudio());
        stream.close();
        // Closing drops the tracks, so enabling afterwards answers false.
        assertFalse("a closed stream has no tracks", stream.enableVideo());
    }

    /** 16x16 blank I420 frames at the given rate; while hold is set, each frame waits for it. */
    private static final class Generator implements VideoFrameGeneratorInterface {
        /**
         * Counts frame requests, read from the test thread while the capturer thread increments
         * it.
         */
        final AtomicInteger asked = new AtomicInteger();
        /**
         * Volatile so that a latch set by the test is seen by the capturer thread.
         */
        volatile CountDownLatch hold;
        private final int fps;

        Generator(int fps) {
            this.fps = fps;
        }

        @Override public VideoCapturer.ColorFormat getColorFormat() { return VideoCapturer.ColorFormat.I420; }
        @Override public int getWidth() { return 16; }
        @Override public int getHeight() { return 16; }
        @Override public int getFps() { return fps; }
        @Override public void dispose() { }

        @Override
        public byte[] generateNextFrame() {
            asked.incrementAndGet();
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // One I420 frame of 16x16 takes 256 luma bytes plus 64 + 64 chroma bytes, which is
            // 384.
            return new byte[16 * 16 * 3 / 2];
        }
    }

    private static final class Frames implements VideoRenderer.Callbacks {
        /**
         * Frames are added off the test thread while the test reads the list, hence copy-on-write.
         */
        final List<VideoRenderer.I420Frame> got = new CopyOnWriteArrayList<>();

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            got.add(frame);
        }
    }
}
