/*
 * Checks that CCInteractSDK.init succeeds only once per process. The room client obtained
 * afterwards must have an EGL base, and it must answer a conference call made before any join with
 * a failure posted to the main looper. Because the SDK is a JVM-wide singleton, the first init and
 * its context and log flag are checked only when no earlier test class has initialised it.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bokecc.sskt.base.exception.InitializeException;
import com.intel.webrtc.base.TestCameras;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The SDK is initialised once; the room client it then gives is ready for media. */
@RunWith(RobolectricTestRunner.class)
public class CCInteractSDKTest {

    @Before
    public void setUp() {
        TestCameras.register();
    }

    @Test
    public void initOnceThenRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // other test classes of this JVM may have initialised it already
        if (CCInteractSDK.getInstance() == null) {
            CCInteractSDK.init(app, false);
            assertSame(app, CCInteractSDK.getInstance().getContext());
            assertFalse(CCInteractSDK.getInstance().isLogOut());
        }
        CCInteractSDK sdk = CCInteractSDK.getInstance();
        // A second init throws InitializeException even with a different log flag, and the
        // existing instance stays in place.
        assertThrows(InitializeException.class, () -> CCInteractSDK.init(app, true));
        assertSame(sdk, CCInteractSDK.getInstance());

        CCAtlasClient client = CCAtlasClient.getInstance();
        assertNotNull(client.getEglBase());
        // before a join the conference client refuses a conference call; the answer is posted
        // to the main looper
        List<String> failures = new ArrayList<>();
        // No join has happened, so addExternalOutput must fail. The answer is queued on the main
        // looper rather than delivered inline.
        client.addExternalOutput("rtmp://127.0.0.1/live", new CCAtlasCallBack<Void>() {
            @Override
            public void onSuccess(Void response) {
                failures.add("success");
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                failures.add(errorCode + " " + errorMsg);
            }
        });
        assertTrue("not answered inline", failures.isEmpty());
        // A single idle pass delivers the queued answer, which must be one failure starting with
        // code 257.
        ShadowLooper.idleMainLooper();
        assertEquals(1, failures.size());
        assertTrue(failures.get(0), failures.get(0).startsWith("257 Wrong room state"));
    }
}
