package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.ccdocview.CCDocViewManager;
import com.bokecc.sskt.base.doc.PageInfo;
import com.bokecc.sskt.base.exception.InitializeException;
import com.intel.webrtc.base.TestCameras;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Live page, animation and draw events reach the views given to CCDocViewManager, until
 * reset. The events enter where the chat socket's bindings hand them to CCAtlasClient (its
 * protected listeners, hence this package); the history request (api/view/info) needs a joined
 * client and is left to the tests against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DocViewEventsTest {
    // long enough for the room segment the manager cuts out of it for talkers and inspectors
    private static final String URL = "http://images.docs.example/image/0123456789abcdef0123456789abcdef/d1/2.jpg";

    @Before
    public void setUp() {
        TestCameras.register();
        if (CCInteractSDK.getInstance() == null) {
            CCInteractSDK.init(RuntimeEnvironment.getApplication(), false);
        }
        CCDocViewManager.getInstance().reset();
    }

    @After
    public void tearDown() {
        CCDocViewManager.getInstance().reset();
    }

    @Test
    public void liveDocEventsReachViewsUntilReset() throws Exception {
        CCDocViewManager manager = CCDocViewManager.getInstance();
        Views views = new Views();
        // before a join there is no history to ask for: refused, the views are kept for live events
        assertThrows(InitializeException.class, () -> manager.setDocHistory(views, views));

        CCAtlasClient client = CCAtlasClient.getInstance();
        client.PageChangeListener("{value:{fileName:'f',docid:'d1',page:2,url:'" + URL + "',useSDK:false,totalPage:5}}");
        client.PPtAnimationListener("{value:{docid:'d1',step:3,page:2,time:9}}");
        JSONObject stroke = new JSONObject("{type:2,docid:'d1',page:2,drawid:'a'}");
        client.drawlistenerlistener(new JSONObject().put("value", new JSONObject().put("data", stroke)).toString());
        assertEquals("[page d1 2 " + URL + ", ppt {\"docid\":\"d1\",\"step\":3,\"page\":2}]", views.events.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("strokes are drawn on the main thread", "draw " + stroke, views.events.get(2));

        manager.reset();
        CCDocViewManager.getInstance();
        client.PageChangeListener("{value:{fileName:'f',docid:'d1',page:3,url:'" + URL + "',useSDK:false,totalPage:5}}");
        assertEquals("the next manager took the events over", 3, views.events.size());
    }

    /** An app's document and PPT views, recording what they are told. */
    private static final class Views implements IDocView, IPPTView {
        final List<String> events = new ArrayList<>();

        @Override public void setDocBackground(PageInfo p) {
            events.add("page " + p.getDocId() + " " + p.getPageIndex() + " " + p.getPageUrl());
        }
        @Override public void drawContent(JSONObject message) { events.add("draw " + message); }
        @Override public void drawContent(JSONArray message) { events.add("history " + message); }
        @Override public void clear() { events.add("clear"); }
        @Override public void setPPTBackground(PageInfo pageInfo) { events.add("pptPage"); }
        @Override public void setPPTHistory(JSONObject message) { events.add("pptHistory " + message); }
        @Override public void setPPTDocBackground(JSONObject message) { events.add("ppt " + message); }
        @Override public void setNOPPTDocBackground() { events.add("noPpt"); }
        @Override public void setDocBackground() { events.add("docBackground"); }
    }
}
