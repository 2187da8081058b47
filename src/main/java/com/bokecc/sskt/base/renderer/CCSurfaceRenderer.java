package com.bokecc.sskt.base.renderer;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

/**
 * The view a stream is attached to; it takes the frames of the stream's video track.
 */
public class CCSurfaceRenderer extends SurfaceViewRenderer {
    public CCSurfaceRenderer(Context context) {
        super(context);
    }

    public CCSurfaceRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
