/*
 * Checks DrawInfo's store of whiteboard messages. Pen strokes, rectangles, circles and text are
 * kept per docid and page, erased by message type, and painted by startDrawing. msg and pen build
 * messages, and draw paints one page onto a 200x100 bitmap that is read back through Robolectric's
 * ShadowCanvas history. strokes turns a painted page into the start values of its pen strokes, so
 * what is stored after undo and clear can be compared as a short string.
 */
package com.bokecc.sskt.base.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;

/** DrawInfo keeps whiteboard messages per document and page and paints them on a Canvas. */
@RunWith(RobolectricTestRunner.class)
public class DrawInfoTest {

    /**
     * JUnit builds a new test instance per method, so each test starts from an empty DrawInfo.
     */
    private final DrawInfo info = new DrawInfo();

    @Test
    public void paintsStoredGraphicsOfOnePage() throws Exception {
        // Color 255 is read as a decimal number, 0x0000ff, which is blue. Alpha 0.5 becomes 0.5 ×
        // 255 = 127.5, painted as 127.
        info.addDrawInfo(pen("d1", 0, "a", 0.1).put("color", "255").put("alpha", 0.5));
        // Type 3 is a rectangle given by its origin and size as fractions of the board.
        info.addDrawInfo(msg(3, "d1", 0, "b").put("draw",
                new JSONObject("{x:0.25,y:0.25,width:0.5,height:0.5}")));
        // Type 4 is a circle whose radius is a fraction of the height.
        info.addDrawInfo(msg(4, "d1", 0, "c").put("draw", new JSONObject("{x:0.5,y:0.5,heightRadius:0.25}")));
        // Type 5 is a text label.
        info.addDrawInfo(msg(5, "d1", 0, "e").put("draw",
                new JSONObject("{x:0.5,y:0.5,label:'Hi',width:0.25,height:0.1,size:12}")));
        // A stroke on page 1 must not be painted when page 0 is drawn.
        info.addDrawInfo(pen("d1", 1, "d", 0.9));

        ShadowCanvas canvas = draw("d1", 0);
        // Only the page 0 stroke is a path. The rectangle, circle and text use their own canvas
        // calls.
        assertEquals(1, canvas.getPathPaintHistoryCount());
        Paint paint = canvas.getDrawnPathPaint(0);
        assertEquals("decimal color", Color.BLUE & 0xffffff, paint.getColor() & 0xffffff);
        assertEquals("alpha 0..1", 127, paint.getAlpha());
        // Thickness scales by shown width over board width: 4 × 400 / 800 = 2.
        assertEquals("thickness 4 drawn by an 800 wide board, shown 400 wide", 2f, paint.getStrokeWidth(), 0f);
        List<ShadowPath.Point> points = shadowOf(canvas.getDrawnPath(0)).getPoints();
        assertEquals(2, points.size());
        // Points scale to the bitmap, not to the shown size. The first point (0.1, 0.2) becomes
        // (0.1 × 200, 0.2 × 100) = (20, 20). The second point (0.5, 0.5) becomes (100, 50).
        assertEquals(20f, points.get(0).getX(), 0.01f);
        assertEquals(20f, points.get(0).getY(), 0.01f);
        assertEquals(100f, points.get(1).getX(), 0.01f);
        assertEquals(50f, points.get(1).getY(), 0.01f);
        ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(0);
        // Rectangle (0.25, 0.25, 0.5, 0.5) on 200x100 gives left 50, top 25, right (0.25 + 0.5) ×
        // 200 = 150 and bottom 75.
        assertEquals(50f, rect.left, 0f);
        assertEquals(25f, rect.top, 0f);
        assertEquals(150f, rect.right, 0f);
        assertEquals(75f, rect.bottom, 0f);
        // heightRadius 0.25 × height 100 = 25.
        assertEquals("radius follows the canvas height", 25f, canvas.getDrawnCircle(0).radius, 0f);
        assertEquals(1, canvas.getCirclePaintHistoryCount());
        assertEquals(1, canvas.getTextHistoryCount());
        assertEquals("Hi", canvas.getDrawnTextEvent(0).text);
    }

    @Test
    public void undoAndClearRules() throws Exception {
        // Clearing with no message stored, or on a document with nothing drawn, must not throw.
        info.clear(); // before any message, and on a document with nothing drawn: nothing to clear
        info.addDrawInfo(msg(0, "d9", 0, "x"));
        info.clear();
        info.addDrawInfo(pen("d1", 0, "a", 0.1));
        info.addDrawInfo(pen("d1", 0, "b", 0.2));
        // Stroke a is stored twice, as 0.1 and 0.3. The type 9 undo below removes only 0.3, the
        // later one.
        info.addDrawInfo(pen("d1", 0, "a", 0.3));
        // A stroke with an empty drawid is stored like any other.
        info.addDrawInfo(pen("d1", 0, "", 0.4));
        info.addDrawInfo(msg(9, "d1", 0, "a"));
        assertEquals("undo takes back the latest stroke of that drawid", "[0.1, 0.2, 0.4]", strokes("d1", 0));
        info.addDrawInfo(msg(9, "d1", 0, ""));
        assertEquals("an empty drawid matches nothing", "[0.1, 0.2, 0.4]", strokes("d1", 0));
        // Type 1 ignores the drawid x and removes 0.4, the newest stroke on the page.
        info.addDrawInfo(msg(1, "d1", 0, "x"));
        assertEquals("type 1 takes back the last stroke", "[0.1, 0.2]", strokes("d1", 0));

        info.addDrawInfo(pen("d1", 1, "e", 0.5));
        info.addDrawInfo(pen("d2", 0, "f", 0.6));
        // Type 0 empties only d1 page 0. Page 1 and document d2 keep their strokes.
        info.addDrawInfo(msg(0, "d1", 0, "x"));
        assertEquals("[]", strokes("d1", 0));
        assertEquals("[0.5]", strokes("d1", 1));
        info.addDrawInfo(pen("d1", 0, "g", 0.7));
        // Type 6 is sent for page 3, yet it empties pages 0 and 1 of d1 and leaves d2 alone.
        info.addDrawInfo(msg(6, "d1", 3, "x"));
        assertEquals("type 6 clears every page of the document", "[][]", strokes("d1", 0) + strokes("d1", 1));
        assertEquals("[0.6]", strokes("d2", 0));
        // Type 7 on d2 page 0 leaves that page empty.
        info.addDrawInfo(msg(7, "d2", 0, "x"));
        assertEquals("[]", strokes("d2", 0));

        info.addDrawInfo(pen("d1", 0, "h", 0.8));
        info.addDrawInfo(pen("d1", 1, "i", 0.9));
        // The latest message is on d1 page 1, so clear() empties that page and keeps 0.8 on page
        // 0.
        info.clear();
        assertEquals("clear() empties the page of the latest message", "[0.8][]", strokes("d1", 0) + strokes("d1", 1));
        // clearAll drops everything, whatever the latest page was.
        info.clearAll();
        assertEquals("[]", strokes("d1", 0));
    }

    @Test
    public void malformedMessageIsDropped() throws Exception {
        info.addDrawInfo(pen("d1", 0, "a", 0.1));
        // A type 2 message without a draw array is dropped, and the earlier stroke stays.
        info.addDrawInfo(msg(2, "d1", 0, "b"));
        assertEquals("a stroke without points is dropped", "[0.1]", strokes("d1", 0));
    }

    /**
     * Common fields: color as a hex string, alpha 1, thickness 4 and a board 800 wide, which
     * draw's 400 shown width halves.
     */
    private static JSONObject msg(int type, String doc, int page, String drawid) throws JSONException {
        return new JSONObject().put("type", type).put("docid", doc).put("page", page).put("drawid", drawid)
                .put("alpha", 1).put("color", "#ff0000").put("thickness", 4).put("width", 800);
    }

    /** A two-point stroke whose first point has x = start, which names it. */
    private static JSONObject pen(String doc, int page, String drawid, double start) throws JSONException {
        return msg(2, doc, page, drawid).put("draw", new JSONArray()
                .put(new JSONObject().put("x", start).put("y", start * 2))
                .put(new JSONObject().put("x", 0.5).put("y", 0.5)));
    }

    /** Paints one page on a 200x100 bitmap, shown 400x300. */
    private ShadowCanvas draw(String doc, int page) {
        // Page identity is only docid plus page index. startDrawing paints that page's stored
        // graphics onto the canvas.
        PageInfo pageInfo = new PageInfo();
        pageInfo.setDocId(doc);
        pageInfo.setPageIndex(page);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        info.startDrawing(pageInfo, canvas, 400, 300);
        return shadowOf(canvas);
    }

    private String strokes(String doc, int page) {
        ShadowCanvas canvas = draw(doc, page);
        List<Float> starts = new ArrayList<>();
        for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
            // The first x is start × 200. Dividing by 2, rounding and dividing by 100 gives start
            // back to two decimals, for example 0.3 → 60 → 30 → 0.3.
            starts.add(Math.round(shadowOf(canvas.getDrawnPath(i)).getPoints().get(0).getX() / 2) / 100f);
        }
        return starts.toString();
    }
}
