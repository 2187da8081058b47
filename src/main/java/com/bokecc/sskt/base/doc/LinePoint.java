package com.bokecc.sskt.base.doc;

/**
 * One point of a whiteboard line, in the page's coordinates.
 */
public class LinePoint {
    public float x;
    public float y;

    public LinePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
