/*
 * Holds one static map from integer keys to Bitmap objects, shared process-wide.
 */
package com.bokecc.ccdocview;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Config {
    public static final Map<Integer, Bitmap> sDocBG = new HashMap<>();
}
