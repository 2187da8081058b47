/*
 * Robolectric tests for how CCAtlasClient and CCDocViewManager handle the shared document in a
 * room. In one direction, the client's strokes, undos and clears reach a second chat user. In the
 * other, that user's draw, page and animation events come back to the app, either live through the
 * OnDocViewListener or replayed through setDocHistory into recording views. Each test opens a
 * Classroom and joins in a role, which also seats a talker ChatPeer on the chat socket. The
 * manager singleton is reset before and after every test, so views registered by one test stop
 * receiving events before the next test starts.
 */
package com.bokecc.sskt.base;

import static org.junit.Assert.assertEquals;

import com.bokecc.ccdocview.CCDocViewManager;
import com.bokecc.sskt.base.doc.LinePoint;
import com.bokecc.sskt.base.doc.PageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The whiteboard and the document history, with a second user turning pages and drawing. */
@RunWith(RobolectricTestRunner.class)
public class DocHistoryTest {
    private Classroom room;
    private CCAtlasClient client;
    /**
     * Set only by join, so it stays null in a test that never joins; tearDown checks for that
     * before closing it.
     */
    private ChatPeer peer;

    @Before
    public void setUp() throws Exception {
        room = Classroom.open();
        client = room.client;
        // A reset here drops any views an earlier test registered with the singleton manager.
        CCDocViewManager.getInstance().reset();
    }

    /** Joins in the given role; then a talker is in the room on the chat socket too. */
    private void join(int role) throws Exception {
        room.join(role);
        // The peer is a talker, so it both sees what this client sends and emits the events this
        // client must receive.
        peer = new ChatPeer(room, CCAtlasClient.TALKER);
    }

    @After
    public void tearDown() throws Exception {
        CCDocViewManager.getInstance().reset();
        // The listener is cleared before the room closes, so nothing recorded by one test is still
        // called afterwards.
        client.setOnDocViewListener(null);
        if (peer != null) {
            peer.close();
        }
        room.close();
    }

    @Test
    public void linesGoToTheRoomAndDocEventsCome() throws Exception {
        join(CCAtlasClient.PRESENTER);
        // These are copy-on-write lists because the listener adds to them while Classroom.waitFor
        // reads them on the test thread.
        List<String> kinds = new CopyOnWriteArrayList<>();
        List<String> texts = new CopyOnWriteArrayList<>();
        client.setOnDocViewListener(new CCAtlasClient.OnDocViewListener() {
            @Override public void onImageView(String imageView) { texts.add(imageView); kinds.add("page"); }
            @Override public void onWebView(String web) { texts.add(web); kinds.add("step"); }
            @Override public void onDrawData(String drawData) { texts.add(drawData); kinds.add("draw"); }
        });
        ArrayList<LinePoint> points = new ArrayList<>(Arrays.asList(new LinePoint(0.25f, 0.5f), new LinePoint(0.75f, 1f)));
        // This draws one stroke, with id line1, on page 1 of f.pdf in doc d1. The undo and the
        // clear that follow name the same file, page, doc and stroke id.
        client.sendLine("f.pdf", 1, "d1", 800, 600, "#ff0000", 2f, points, "line1");
        client.undo("f.pdf", 1, "d1", "line1");
        client.clear("f.pdf", 1, "d1", "line1");
        // The wait is for all three messages at the peer. The loop below then checks them in the
        // order they were sent.
        Classroom.waitFor(() -> peer.received("draw").size() == 3);
        List<String> types = new ArrayList<>();
        for (String draw : peer.received("draw")) {
            JSONObject value = new JSONObject(draw).getJSONObject("value");
            JSONObject data = value.getJSONObject("data");
            // Each message is reduced to "type drawid fileName page". The expected types are 2 for
            // the line, 9 for the undo and 0 for the clear.
            types.add(data.getInt("type") + " " + data.getString("drawid") + " " + value.getString("fileName")
                    + " " + value.getInt("page"));
        }
        assertEquals("line, undo, clear", Arrays.asList("2 line1 f.pdf 1", "9 line1 f.pdf 1", "0 line1 f.pdf 1"), types);
        JSONObject line = new JSONObject(peer.received("draw").get(0)).getJSONObject("value").getJSONObject("data");
        assertEquals(client.getUserIdInPusher(), line.getString("viewerid"));
        // The points go out as given. JSON prints the float 1f as 1, so the second point reads
        // {"x":0.75,"y":1}.
        assertEquals("[{\"x\":0.25,\"y\":0.5},{\"x\":0.75,\"y\":1}]", line.getJSONArray("draw").toString());

        // The peer's events must reach the listener in the order they were emitted: a stroke with
        // id theirs, page 2, then step 1 on page 2.
        peer.emit("draw", draw(5, "theirs"));
        peer.emit("page_change", page(6, 2));
        peer.emit("animation_change", step(7, 2, 1));
        Classroom.waitFor(() -> kinds.size() == 3);
        assertEquals(Arrays.asList("draw", "page", "step"), kinds);
        assertEquals("theirs", value(texts.get(0)).getJSONObject("data").getString("drawid"));
        assertEquals(Arrays.asList(2, 1), Arrays.asList(value(texts.get(1)).getInt("page"), value(texts.get(2)).getInt("step")));
    }

    @Test
    public void historyGivesTheLastPageItsMatchingStepThenTheStrokes() throws Exception {
        join(CCAtlasClient.PRESENTER);
        CCDocViewManager manager = CCDocViewManager.getInstance();
        Views views = new Views();
        // One Views object serves as both the document view and the PPT view. The first history
        // request in an empty room yields only "history", with no stroke ids.
        manager.setDocHistory(views, views);
        Classroom.waitFor(() -> views.events.contains("history"));
        // These peer events run with times 10 to 12: page 1, step 2 on page 1, page 2, then
        // strokes a and b on page 2.
        peer.emit("page_change", page(10, 1));
        peer.emit("animation_change", step(11, 1, 2));
        peer.emit("page_change", page(12, 2));
        peer.emit("draw", draw(12, "a"));
        peer.emit("draw", draw(12, "b"));
        // Six events are expected: the first "history" plus one live event for each of the five
        // emitted.
        Classroom.waitFor(() -> views.events.size() == 6); // each came live, so the server has it

        // the step belongs to page 1, the last page is 2: no PPT step
        assertEquals(Arrays.asList("page d1 2 http://img.test/d1/2.jpg", "noPpt", "history a b"), history(manager, views));

        // The list is cleared so the next wait counts only the event for the new step.
        views.events.clear();
        // Step 3 now belongs to page 2, which is the last page. The next history therefore gives
        // pptHistory instead of noPpt.
        peer.emit("animation_change", step(13, 2, 3));
        Classroom.waitFor(() -> views.events.size() == 1);
        assertEquals(Arrays.asList("page d1 2 http://img.test/d1/2.jpg",
                "pptHistory {\"docid\":\"d1\",\"step\":3,\"page\":2}", "history a b"), history(manager, views));
    }

    @Test
    public void aTalkerIsShownAStepThatComesBeforeAnyPage() throws Exception {
        join(CCAtlasClient.TALKER);
        Views views = new Views();
        CCDocViewManager.getInstance().setDocHistory(views, views);
        Classroom.waitFor(() -> views.events.contains("history"));
        // The talker gets a step before any page has been sent. It is expected to reach
        // setPPTDocBackground live, shown as "ppt ...".
        peer.emit("animation_change", step(1, 1, 2));
        Classroom.waitFor(() -> views.events.contains("ppt {\"docid\":\"d1\",\"step\":2,\"page\":1}"));
    }

    private static JSONObject value(String event) throws Exception {
        return new JSONObject(event).getJSONObject("value");
    }

    /**
     * Clears the list, asks for history again, and waits for exactly three events: page
     * background, PPT state, and strokes. It returns the live list itself, so any later event
     * would also show in the result.
     */
    private static List<String> history(CCDocViewManager manager, Views views) throws Exception {
        views.events.clear();
        manager.setDocHistory(views, views);
        Classroom.waitFor(() -> views.events.size() == 3);
        return views.events;
    }

    /**
     * Builds a type-2 stroke on page 2 of doc d1 in f.pdf, with the given time and drawid, in the
     * same shape the client's own draws are sent.
     */
    private static JSONObject draw(int time, String drawId) throws Exception {
        return new JSONObject().put("action", "draw").put("time", time).put("value", new JSONObject()
                .put("fileName", "f.pdf").put("page", 2).put("data", new JSONObject().put("type", 2)
                        .put("drawid", drawId).put("docid", "d1").put("page", 2)));
    }

    private static JSONObject page(int time, int page) throws Exception {
        return new JSONObject().put("action", "page_change").put("time", time).put("value", new JSONObject()
                .put("fileName", "f.pdf").put("docid", "d1").put("page", page).put("totalPage", 3)
                .put("url", "http://img.test/d1/" + page + ".jpg").put("useSDK", false));
    }

    private static JSONObject step(int time, int page, int step) throws Exception {
        return new JSONObject().put("action", "animation_change").put("time", time).put("value", new JSONObject()
                .put("docid", "d1").put("page", page).put("step", step));
    }

    /** An app's document and PPT views, recording what they are told. */
    private static final class Views implements IDocView, IPPTView {
        /**
         * Callbacks add to this list while the test thread polls it, hence the copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void setDocBackground(PageInfo p) {
            events.add("page " + p.getDocId() + " " + p.getPageIndex() + " " + p.getPageUrl());
        }
        @Override public void drawContent(JSONObject message) { events.add("draw " + message); }
        /**
         * A history batch is recorded as "history" followed by each stroke's drawid. Strokes a and
         * b give "history a b", and an empty array gives just "history".
         */
        @Override public void drawContent(JSONArray message) {
            StringBuilder ids = new StringBuilder("history");
            for (int i = 0; i < message.length(); i++) {
                ids.append(' ').append(message.optJSONObject(i).optString("drawid"));
            }
            events.add(ids.toString());
        }
        @Override public void clear() { events.add("clear"); }
        @Override public void setPPTBackground(PageInfo pageInfo) { events.add("pptPage"); }
        @Override public void setPPTHistory(JSONObject message) { events.add("pptHistory " + message); }
        @Override public void setPPTDocBackground(JSONObject message) { events.add("ppt " + message); }
        @Override public void setNOPPTDocBackground() { events.add("noPpt"); }
        @Override public void setDocBackground() { events.add("docBackground"); }
    }
}
