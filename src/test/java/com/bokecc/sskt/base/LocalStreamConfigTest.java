/*
 * Checks that LocalStreamConfigBuilder fills in defaults, keeps the frame rate within bounds, and
 * refuses values out of range. Some values are refused by their setter; the case with neither
 * audio nor video is refused only by build.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.LocalStreamConfig.LocalStreamConfigBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocalStreamConfigBuilder. */
@RunWith(RobolectricTestRunner.class)
public class LocalStreamConfigTest {

    @Test
    public void builderDefaultsAndClamps() {
        // With nothing set, the config has the front camera, audio and video, 15 fps, audio
        // bitrate 100, video bitrate 200 and 720P.
        LocalStreamConfig d = new LocalStreamConfigBuilder().build();
        assertEquals(LocalStreamConfig.CAMERA_FRONT, d.cameraType);
        assertTrue(d.hasAudio && d.hasVideo);
        assertEquals(15, d.fps);
        assertEquals(100, d.audioBitrate);
        assertEquals(200, d.videoBitrate);
        assertEquals(LocalStreamConfig.Resolution_720P, d.resolution);

        LocalStreamConfig c = new LocalStreamConfigBuilder().cameraType(LocalStreamConfig.CAMERA_BACK)
                .hasAudio(false).fps(60).audioBitrate(0).videoBitrate(500)
                .resolution(LocalStreamConfig.Resolution_480P).build();
        assertEquals(LocalStreamConfig.CAMERA_BACK, c.cameraType);
        assertFalse(c.hasAudio);
        assertTrue(c.hasVideo);
        // A requested 60 fps is lowered to 30, and 10 fps is raised to 15 below. An audio bitrate
        // of 0 is accepted as it stands.
        assertEquals(30, c.fps);
        assertEquals(0, c.audioBitrate);
        assertEquals(500, c.videoBitrate);
        assertEquals(LocalStreamConfig.Resolution_480P, c.resolution);
        assertEquals(15, new LocalStreamConfigBuilder().fps(10).build().fps);
    }

    @Test
    public void outOfRangeValuesAreRefused() {
        LocalStreamConfigBuilder b = new LocalStreamConfigBuilder();
        // Camera type 2, resolution -1 and negative bitrates are each refused by their own setter,
        // before build is reached.
        assertThrows(IllegalArgumentException.class, () -> b.cameraType(2));
        assertThrows(IllegalArgumentException.class, () -> b.resolution(-1));
        assertThrows(IllegalArgumentException.class, () -> b.audioBitrate(-1));
        assertThrows(IllegalArgumentException.class, () -> b.videoBitrate(-1));
        // Turning off video and audio is accepted by both setters; the refusal comes only from
        // build.
        assertThrows(IllegalArgumentException.class, () -> b.hasVideo(false).hasAudio(false).build());
    }
}
