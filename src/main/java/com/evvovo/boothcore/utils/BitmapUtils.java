/*
 * Thin wrapper that scales a bitmap with filtering through Bitmap.createScaledBitmap.
 */
package com.evvovo.boothcore.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /** A filtered copy of bitmap at width x height. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
