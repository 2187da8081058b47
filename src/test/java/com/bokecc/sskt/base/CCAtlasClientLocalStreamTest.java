/*
 * Tests how the room client creates, switches and destroys its single local camera stream, and how
 * renderers attached to that stream receive frames, under Robolectric with the OpenedCamera
 * shadow. The client is a process-wide singleton, so every test begins and ends with
 * destoryLocalStream to clear any stream left behind. switchCamera turns the posted callback into
 * text: "front", "back" or "code message". The frame test pushes frames through the camera and
 * counts what each Renderer keeps.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.bokecc.sskt.base.exception.StreamException;
import com.bokecc.sskt.base.renderer.CCSurfaceRenderer;
import com.intel.webrtc.base.OpenedCamera;
import com.intel.webrtc.base.TestCameras;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.VideoRenderer;

/** The room client's local camera stream, and renderers attached to it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenedCamera.class)
public class CCAtlasClientLocalStreamTest {
    /**
     * The client comes from CCAtlasClient.getInstance(), so it is the same object in every test
     * and its stream outlives a test unless it is destroyed.
     */
    private CCAtlasClient client;

    @Before
    public void setUp() {
        TestCameras.register();
        // Other test classes in the same JVM may already have called init, and a second init
        // throws InitializeException, so init runs only when no instance exists.
        if (CCInteractSDK.getInstance() == null) {
            CCInteractSDK.init(RuntimeEnvironment.getApplication(), false);
        }
        client = CCAtlasClient.getInstance();
        // createLocalStream refuses a second stream, so any stream left by an earlier test is
        // destroyed before this test starts.
        client.destoryLocalStream();
    }

    @After
    public void tearDown() {
        client.destoryLocalStream();
    }

    /**
     * Builds a 480P, 20 fps config for the given camera. The first test reads these values back
     * from the camera as a 640x480 preview at 20 fps.
     */
    private static LocalStreamConfig config(int cameraType) {
        return new LocalStreamConfig.LocalStreamConfigBuilder().cameraType(cameraType)
                .resolution(LocalStreamConfig.Resolution_480P).fps(20).build();
    }

    /** Switches and waits, boundedly, for the answer on the main looper. */
    private String switchCamera() {
        List<String> answers = new ArrayList<>();
        client.switchCamera(new CCAtlasCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean isFront) {
                answers.add(isFront ? "front" : "back");
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                answers.add(errorCode + " " + errorMsg);
            }
        });
        // This check requires the callback to be posted to the main looper rather than called
        // before switchCamera returns.
        assertEquals("posted, not inline", 0, answers.size());
        // Runs at most ten idle passes and stops once an answer arrives, so a switch that never
        // answers fails the size check below instead of hanging.
        for (int i = 0; i < 10 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
        }
        // Exactly one answer is required, so a callback that fires twice, or both callbacks
        // firing, fails here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void createSwitchAndDestroyLocalStream() throws Exception {
        // an audio-only stream takes no camera, so it leaves none open behind it
        CCStream audioOnly = client.createLocalStream(
                new LocalStreamConfig.LocalStreamConfigBuilder().hasVideo(false).build());
        assertTrue(audioOnly.hasAudio() && !audioOnly.hasVideo());
        // The stream is destroyed before the next create, because a second create would throw.
        client.destoryLocalStream();
        CCStream stream = client.createLocalStream(config(LocalStreamConfig.CAMERA_FRONT));
        assertEquals(CCStream.LOCAL, stream.getStreamType());
        // CAMERA_FRONT opens camera id 1; CAMERA_BACK opens id 0, as checked further down.
        assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters p = stream.getCameraParameters();
        assertEquals(640, p.getPreviewSize().width);
        assertEquals(480, p.getPreviewSize().height);
        assertEquals(20, p.getPreviewFrameRate());

        // Starting from the front camera, the switch reports false, which becomes "back", and
        // opens camera 0 with the same 640-wide preview. The second switch goes back to the front.
        assertEquals("back", switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(640, stream.getCameraParameters().getPreviewSize().width);
        assertEquals("front", switchCamera());

        // After destruction, the old stream has no open camera, so its parameters are null.
        // Calling destoryLocalStream again with no stream must not throw.
        client.destoryLocalStream();
        assertNull("the camera is closed", stream.getCameraParameters());
        client.destoryLocalStream();
        // Once the stream is destroyed a new one can be created; the back camera opens id 0.
        assertNotNull(client.createLocalStream(config(LocalStreamConfig.CAMERA_BACK)));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void streamMistakesAreRefused() throws Exception {
        // A null callback fails synchronously with an NPE, before anything is posted.
        assertThrows(NullPointerException.class, () -> client.switchCamera(null));
        CCStream stream = client.createLocalStream(config(LocalStreamConfig.CAMERA_BACK));
        // A create while a stream exists throws StreamException with this exact message. The first
        // stream keeps camera 0 open and still returns its parameters.
        StreamException twice = assertThrows(StreamException.class,
                () -> client.createLocalStream(config(LocalStreamConfig.CAMERA_FRONT)));
        assertEquals("Duplicate initialization is not allowed, please see destoryLocalStream",
                twice.getMessage());
        assertEquals("the first stream keeps its camera", 0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(stream.getCameraParameters());

        // a device that has lost its second camera: the switch fails with 259
        ShadowCamera.clearCameraInfo();
        // With only camera 0 left in the camera info, the switch has nowhere to go and answers
        // through onFailure with code 259 and this message.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertEquals("259 No camera to switch to.", switchCamera());
    }

    @Test
    public void framesReachAttachedRenderersUntilDetached() throws Exception {
        // getEglBase returns the same object on each call of the singleton.
        assertSame(client.getEglBase(), CCAtlasClient.getInstance().getEglBase());
        CCStream stream = client.createLocalStream(config(LocalStreamConfig.CAMERA_FRONT));
        Renderer a = new Renderer();
        Renderer b = new Renderer();
        // a is attached twice but must be fed only once per frame, and b is attached alongside it.
        stream.attach(a);
        stream.attach(a);
        stream.attach(b);
        OpenedCamera.pushFrame();
        assertEquals("attached twice, fed once", 1, a.frames.size());
        VideoRenderer.I420Frame frame = a.frames.get(0);
        assertEquals(640, frame.width);
        assertEquals(480, frame.height);
        // The frame keeps the 640x480 capture size and the rotation expected for the front camera.
        assertEquals("the front camera's orientation", 270, frame.rotationDegree);
        assertEquals(1, b.frames.size());

        // After a is detached, the next frame reaches only b: a stays at 1 frame and b goes to 2.
        stream.detach(a);
        OpenedCamera.pushFrame();
        assertEquals(1, a.frames.size());
        assertEquals(2, b.frames.size());
        // Detaching a renderer that is no longer attached throws StreamException with this
        // message.
        StreamException notAttached = assertThrows(StreamException.class, () -> stream.detach(a));
        assertEquals("The renderer is not attached to this stream.", notAttached.getMessage());

        // The no-argument detach removes every renderer, so b stays at 2 frames after another
        // push.
        stream.detach();
        OpenedCamera.pushFrame();
        assertEquals(2, b.frames.size());
    }

    /** An app's view that keeps the frames it is given. */
    private static final class Renderer extends CCSurfaceRenderer {
        final List<VideoRenderer.I420Frame> frames = new ArrayList<>();

        Renderer() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Keeps each frame instead of drawing it, so the test can check its width, height and
         * rotation.
         */
        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            frames.add(frame);
        }
    }
}
