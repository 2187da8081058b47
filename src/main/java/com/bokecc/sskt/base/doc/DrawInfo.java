/*
 * Keeps whiteboard annotations that arrive as JSON commands and replays them onto a page canvas.
 * addDrawInfo parses each command. Types 2 to 5 build a PenStroke, RectGraphic, CircleGraphic or
 * TextGraphic and file it under its document id and page. Types 0, 1, 6, 7 and 9 clear a page,
 * undo the newest shape, clear a document, clear everything, or remove a shape by drawid. Later,
 * startDrawing walks the shape list for a given PageInfo in insertion order and lets each shape
 * draw itself, scaling coordinates given as fractions of the canvas. The graphics map, the current
 * doc and page, and the last drawid are shared state that every command updates.
 */
package com.bokecc.sskt.base.doc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawInfo implements Serializable {

    private final String TAG = "DrawInfo";

    /**
     * Maps document id to page number to shapes in the order they were added. The outer map is
     * concurrent, while each per-document map is a plain HashMap created in addGraphic.
     */
    private Map<String, Map<Integer, List<Graphic>>> docGraphics = new ConcurrentHashMap<>();

    /**
     * currentDocId and currentPage come from the most recent command, and clear() uses them to
     * pick which page to empty.
     */
    private String currentDocId;
    private int currentPage;
    /**
     * Holds the drawid of the last command processed. getDrawid exposes it, and type 9 matches
     * shapes against it.
     */
    private String drawid;

    /**
     * Empties only the page named by the latest command. It does nothing before any command
     * arrives, while currentDocId is null, or when that page has no entry. The emptied list stays
     * in the map.
     */
    public void clear(){
        if(currentDocId != null && docGraphics.containsKey(currentDocId) && docGraphics.get(currentDocId).containsKey(currentPage)){
            docGraphics.get(currentDocId).get(currentPage).clear();
        }
    }

    /**
     * Drops every document and page at once, with the same effect as a type 7 command.
     */
    public void clearAll(){
        docGraphics.clear();
    }

    public String getDrawid() {
        return drawid;
    }

    /**
     * Reads type, docid, page and drawid first, so all four are required. A missing one throws
     * JSONException, which is logged, and the command is dropped. Fields read before the failure
     * have already overwritten the current doc, page and drawid.
     */
    public synchronized void addDrawInfo(JSONObject drawInfo) {

        try {
            int type = drawInfo.getInt("type");
            currentDocId = drawInfo.getString("docid");
            currentPage = drawInfo.getInt("page");
            drawid = drawInfo.getString("drawid");

            switch (type) {
                case 0:// 清除某一页
                    if(docGraphics.containsKey(currentDocId) && docGraphics.get(currentDocId).containsKey(currentPage)){
                        docGraphics.get(currentDocId).get(currentPage).clear();
                    }
                    break;
                case 1: // 回退当前页涂画信息
                    if(docGraphics.containsKey(currentDocId) && docGraphics.get(currentDocId).containsKey(currentPage)){
                        List<Graphic> graphics = docGraphics.get(currentDocId).get(currentPage);
                        // The size check keeps an undo on an empty page from throwing.
                        if(graphics.size() > 0){
                            graphics.remove(graphics.size() - 1);
                        }
                    }
                    break;
                case 2: // 划线
                    // Each shape constructor reads its own payload. If a key is missing, the
                    // JSONException is caught below and nothing is added.
                    addGraphic(currentDocId,currentPage, new PenStroke(drawInfo));
                    break;
                case 3: // 矩形
                    addGraphic(currentDocId,currentPage, new RectGraphic(drawInfo));
                    break;
                case 4: // 圆形
                    addGraphic(currentDocId,currentPage, new CircleGraphic(drawInfo));
                    break;
                case 5: // 文本
                    addGraphic(currentDocId,currentPage, new TextGraphic(drawInfo));
                    break;
                case 6://清除当前文档全部涂画
                    if(docGraphics.containsKey(currentDocId)) {
                        // Empties this document's page map but keeps the document key.
                        docGraphics.get(currentDocId).clear();
                    }
                    break;
                case 7://清除全部涂画
                    docGraphics.clear();
                    break;
                case 9://撤回某条操作
                    if(docGraphics.containsKey(currentDocId) && docGraphics.get(currentDocId).containsKey(currentPage)){
                        List<Graphic> graphics = docGraphics.get(currentDocId).get(currentPage);
                        // Scans from the newest shape backwards, so when several shapes share the
                        // drawid the latest is removed. At most one shape goes per command.
                        int backIndex = -1;
                        Graphic graphic;
                        for (int i = graphics.size()-1;i>=0;i--){
                            graphic = graphics.get(i);
                            // Shapes whose drawId is empty never match.
                            if(!TextUtils.isEmpty(graphic.drawId) && graphic.drawId.equals(drawid)){
                                backIndex = i;
                                break;
                            }
                        }
                        if(backIndex != -1){
                            graphics.remove(backIndex);
                        }
                    }
                    break;
                // Other types, such as 8, change nothing beyond the doc, page and drawid already
                // stored above.
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Creates the document's page map and the page list on first use, then appends so that later
     * shapes paint over earlier ones. Example: a first stroke for doc A, page 2 produces {A: {2:
     * [stroke]}}.
     */
    private synchronized void addGraphic(String docId, int page, Graphic graphic) {
        if(docGraphics.containsKey(docId)){
            if(docGraphics.get(docId).containsKey(page)){
                docGraphics.get(docId).get(page).add(graphic);
            }else{
                List<Graphic> graphics = new ArrayList<>();
                graphics.add(graphic);
                docGraphics.get(docId).put(page,graphics);
            }
        }else{
            List<Graphic> graphics = new ArrayList<>();
            graphics.add(graphic);

            Map<Integer,List<Graphic>> pageMap = new HashMap<>();
            pageMap.put(page,graphics);

            docGraphics.put(docId,pageMap);
        }
    }

    /**
     * Returns quietly when the document or page has no entry. Otherwise it draws shapes in the
     * order they were added, so newer ones cover older ones.
     */
    public synchronized void startDrawing(PageInfo pageInfo, Canvas canvas, int imageWidth, int imageHeight) {

        int pageIndex = pageInfo.getPageIndex();
        String docId = pageInfo.getDocId();

        if(docGraphics.get(docId) == null){
            Log.i(TAG, "startDrawing: no docid");
            return;
        }
        if(docGraphics.get(docId).get(pageIndex) == null){
            Log.i(TAG, "startDrawing: no page");
            return;
        }
        for (Graphic graphic : docGraphics.get(docId).get(pageIndex)) {
            graphic.draw(canvas, imageWidth, imageHeight);
        }
    }

    /**
     * Base for every shape. The constructor reads the alpha, color, drawid, thickness and width
     * common to all commands and prepares a stroked, round-jointed paint. Each subclass reads its
     * own draw payload and calls super.draw first so the stroke width is set before painting.
     */
    private abstract class Graphic {

        /**
         * drawId 标识,区分涂画
         */
        String drawId;
        /**
         * 宽度
         */
        int width;
        /**
         * 粗细
         */
        float thickness;
        /**
         * 画笔
         */
        Paint paint = new Paint();

        Graphic(JSONObject drawInfo) throws JSONException {
            // alpha arrives as a fraction. For example, 0.5 becomes (int) 127.5 = 127 on the 0 to
            // 255 scale.
            int alpha = (int) (drawInfo.getDouble("alpha") * 255);
            String colorText = drawInfo.getString("color");

            drawId = drawInfo.optString("drawid");
            // A color without '#' is read as a decimal integer and turned into six-digit hex. For
            // example, "255" becomes "ff", which is padded to "#0000ff" before Color.parseColor
            // reads it.
            if (!colorText.startsWith("#")) {
                colorText = Integer.toHexString(Integer.parseInt(colorText));
                int len = 6 - colorText.length();
                for (int i = 0; i < len; i++) {
                    colorText = "0" + colorText;
                }
                colorText = "#" + colorText;
            }

            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor(colorText));
            // 透明度须在设置颜色之后设置，否则会被颜色覆盖
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setFilterBitmap(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            thickness = (float) drawInfo.getDouble("thickness");
            width = drawInfo.getInt("width");
        }

        public void draw(final Canvas canvas, int imageWidth, int imageHeight) {
            // Scales the stroke by imageWidth / width. For example, thickness 4 with imageWidth
            // 1000 and width 500 gives 8. The division is done in float, so a width of 0 gives an
            // infinite or NaN width rather than an exception.
            paint.setStrokeWidth(thickness * imageWidth / width);
        }
    }

    private class PenStroke extends Graphic {

        /**
         * 点
         */
        private List<Map<String, Double>> points = new ArrayList<>();

        PenStroke(JSONObject drawInfo) throws JSONException {
            super(drawInfo);
            // Each element of the draw array must be an object with x and y, stored as fractions
            // of the canvas size.
            JSONArray lineArray = drawInfo.getJSONArray("draw");

            for (int i = 0; i < lineArray.length(); i++) {
                JSONObject lineInfo = (JSONObject) lineArray.get(i);
                Map<String, Double> point = new HashMap<>();
                point.put("x", lineInfo.getDouble("x"));
                point.put("y", lineInfo.getDouble("y"));
                points.add(point);
            }
        }

        @Override
        public void draw(final Canvas canvas, int imageWidth, int imageHeight) {
            super.draw(canvas, imageWidth, imageHeight);

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            Path path = new Path();
            // An empty draw array makes points.get(0) throw. The first point is also drawn as a
            // dot, so a one-point stroke still shows.
            float xStart = (float) (points.get(0).get("x") * canvasWidth);
            float yStart = (float) (points.get(0).get("y") * canvasHeight);

            canvas.drawPoint(xStart, yStart, paint);
            path.moveTo(xStart, yStart);

            // subList(1, size) skips the start point that moveTo already used.
            for (Map<String, Double> point : points.subList(1, points.size())) {
                float x = (float) (point.get("x") * canvasWidth);
                float y = (float) (point.get("y") * canvasHeight);

                path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }

    private class RectGraphic extends Graphic {

        private float x, y, rectWidth, rectHeight;

        RectGraphic(JSONObject drawInfo) throws JSONException {
            super(drawInfo);
            JSONObject dataInfo = drawInfo.getJSONObject("draw");
            x = (float) dataInfo.getDouble("x");
            y = (float) dataInfo.getDouble("y");
            rectWidth = (float) dataInfo.getDouble("width");
            rectHeight = (float) dataInfo.getDouble("height");
        }

        @Override
        public void draw(final Canvas canvas, int imageWidth, int imageHeight) {
            super.draw(canvas, imageWidth, imageHeight);

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            // The fractions are multiplied by canvas size and truncated to int. For example, x 0.1
            // and width 0.2 on a 1000-pixel canvas give left 100 and right 300.
            int left = (int) (x * canvasWidth);
            int right = (int) ((x + rectWidth) * canvasWidth);
            int top = (int) (y * canvasHeight);
            int bottom = (int) ((y + rectHeight) * canvasHeight);

            Rect rect = new Rect(left, top, right, bottom);
            canvas.drawRect(rect, paint);
        }
    }

    private class CircleGraphic extends Graphic {

        private float x, y, radius;

        CircleGraphic(JSONObject drawInfo) throws JSONException {
            super(drawInfo);
            JSONObject dataInfo = drawInfo.getJSONObject("draw");
            x = (float) dataInfo.getDouble("x");
            y = (float) dataInfo.getDouble("y");
            // Only heightRadius is read, and draw scales it by canvas height alone.
            radius = (float) dataInfo.getDouble("heightRadius");
        }

        @Override
        public void draw(final Canvas canvas, int imageWidth, int imageHeight) {
            super.draw(canvas, imageWidth, imageHeight);

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            float realCircleX = canvasWidth * x;
            float realCircleY = canvasHeight * y;
            float realCircleR = canvasHeight * radius;
            // drawCircle receives the centre shifted left and up by one radius. For example, x
            // 0.5, y 0.5 and radius 0.1 on a 1000x500 canvas give centre (450, 200) and radius 50.
            canvas.drawCircle(realCircleX - realCircleR, realCircleY - realCircleR, realCircleR, paint);
        }
    }

    private class TextGraphic extends Graphic {

        private float x, y, boxWidth, boxHeight;
        private String label;
        private int textSize;
        private TextPaint textPaint;

        TextGraphic(JSONObject drawInfo) throws JSONException {
            super(drawInfo);
            JSONObject dataInfo = drawInfo.getJSONObject("draw");
            x = (float) dataInfo.getDouble("x");
            y = (float) dataInfo.getDouble("y");
            label = dataInfo.getString("label");
            boxWidth = (float) dataInfo.getDouble("width");
            boxHeight = (float) dataInfo.getDouble("height");
            textSize = dataInfo.getInt("size");

            // The TextPaint copies the configured paint's color, alpha and anti-aliasing, then
            // switches to FILL so glyphs are solid rather than outlined.
            textPaint = new TextPaint(paint);
            textPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(final Canvas canvas, int imageWidth, int imageHeight) {
            super.draw(canvas, imageWidth, imageHeight);

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            // The text size scales with canvas height over width. For example, size 12 with canvas
            // height 500 and width 1000 gives 12 * 500 * 2 / 1000 = 12.
            textPaint.setTextSize(textSize * canvasHeight * 2.0F / width);

            // StaticLayout draws at the origin, so the canvas is moved to the box's top-left
            // corner. The matching translate after drawing must stay, or every later shape would
            // be offset.
            canvas.translate(x * canvasWidth, y * canvasHeight);
            // The wrap width is boxWidth * imageWidth * 2, truncated. For example, 0.25 * 800 * 2
            // gives 400 pixels.
            StaticLayout textLayout = new StaticLayout(
                    label,
                    textPaint,
                    (int) (boxWidth * imageWidth * 2.0),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    0.0F,
                    false);
            textLayout.draw(canvas);
            canvas.translate(-x * canvasWidth, -y * canvasHeight);
        }
    }
}
