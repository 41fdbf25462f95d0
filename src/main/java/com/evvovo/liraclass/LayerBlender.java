/*
 * Produces a new bitmap from a scene by pulling masked pixels toward a light grey. Both masks are
 * first resized to the scene, so they line up pixel for pixel. The scene and the caller's masks
 * are left unchanged.
 */
package com.evvovo.liraclass;

import android.content.Context;
import android.graphics.Bitmap;

/** Greys the hair of a scene where the cloud mask, bounded by the closed mask, says. */
public class LayerBlender {

    /**
     * A new bitmap of the scene's size. Each pixel moves toward a light grey of its own brightness
     * by the mask's amount there: the cloud mask's level, at most the closed mask's. A blank mask
     * leaves the scene as it is.
     */
    public Bitmap blend(Bitmap scene, Bitmap cloudMask, Bitmap closedMask, Context context, YearsCounterView counterView) {
        int width = scene.getWidth();
        int height = scene.getHeight();
        int[] pixels = new int[width * height];
        scene.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] cloud = maskPixels(cloudMask, width, height);
        int[] closed = maskPixels(closedMask, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The closed mask caps the cloud mask, and a pixel that is blank in either mask stays
            // as it is.
            float amount = Math.min(level(cloud[i]), level(closed[i]));
            if (amount <= 0) {
                continue;
            }
            int c = pixels[i];
            int red = (c >> 16) & 0xFF, green = (c >> 8) & 0xFF, blue = c & 0xFF;
            // grey is 128 plus half the pixel's mean: 128 for black, near 255 for white. The pixel
            // (60, 90, 120) gives 173, and at amount 0.5 its red of 60 becomes 117.
            float grey = 128 + (red + green + blue) / 6f;
            pixels[i] = (c & 0xFF000000)
                    | Math.round(red + (grey - red) * amount) << 16
                    | Math.round(green + (grey - green) * amount) << 8
                    | Math.round(blue + (grey - blue) * amount);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] maskPixels(Bitmap mask, int width, int height) {
        // Masks are scaled with filtering when the sizes differ, which softens their edges. The
        // temporary copy is recycled, never the caller's mask.
        Bitmap scaled = mask.getWidth() == width && mask.getHeight() == height
                ? mask : Bitmap.createScaledBitmap(mask, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != mask) {
            scaled.recycle();
        }
        return pixels;
    }

    /** The mask's amount at a pixel, 0-1: its opacity times its brightness. */
    private static float level(int c) {
        int brightness = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
        // >>> keeps alpha unsigned. Opaque white gives 1, opaque mid grey about 0.5, and any fully
        // transparent pixel 0.
        return ((c >>> 24) / 255f) * (brightness / 255f);
    }
}
