/*
 * Holds an ARGB pixel array copied from a bitmap at an optional scale. It samples colour and
 * brightness and runs two in-place passes: a left-to-right tint with an optional level gain, and a
 * contrast change blended at an opacity. Sampling rects come in source pixels and are scaled to
 * the copy. getBitmap returns a new bitmap at the copy's size, so a scaled warper gives a scaled
 * result. release drops the array, and every pixel method fails after it.
 */
package com.evvovo.liraclass;

import android.graphics.Bitmap;

import com.evvovo.boothcore.utils.Bounds;
import com.evvovo.boothcore.utils.IntRect;

/**
 * Pixel work on a copy of a bitmap, optionally sampled at a smaller scale. Rects are always given
 * in the source's own pixels.
 */
public class BitmapWarper {
    /** The source's size. */
    public int width, height;
    public boolean useTarget;
    public int targetLeft, targetRight;

    private final float scale;
    private final int copyWidth, copyHeight;
    private int[] pixels;
    private int opacity = 255;
    private Bounds faceRegion;

    public BitmapWarper(Bitmap source) {
        this(source, 1f);
    }

    public BitmapWarper(Bitmap source, float scale) {
        width = source.getWidth();
        height = source.getHeight();
        this.scale = scale;
        // Rounded and at least 1, so even a tiny scale leaves one pixel; a 300x400 source at 0.25
        // gives 75x100.
        copyWidth = Math.max(1, Math.round(width * scale));
        copyHeight = Math.max(1, Math.round(height * scale));
        // At scale 1 the pixels are read straight from the source, which stays the caller's; only
        // a scaled temporary is recycled below.
        Bitmap copy = scale == 1f ? source : Bitmap.createScaledBitmap(source, copyWidth, copyHeight, true);
        pixels = new int[copyWidth * copyHeight];
        copy.getPixels(pixels, 0, copyWidth, 0, 0, copyWidth, copyHeight);
        if (copy != source) {
            copy.recycle();
        }
    }

    public void setFaceRegion(Bounds faceRegion) {
        this.faceRegion = faceRegion;
    }

    /** The mean colour of the part of the rect inside the image; 0, 0, 0 when none is. */
    public WarpRegion sampleColor(Bounds rect) {
        // floor on the start and ceil on the end take in every copy pixel the rect touches, then
        // the edges are clamped to the copy. For example, x 10 and width 20 at scale 0.25 cover
        // columns 2 to 7.
        int left = Math.max(0, (int) Math.floor(rect.x * scale));
        int top = Math.max(0, (int) Math.floor(rect.y * scale));
        int right = Math.min(copyWidth, (int) Math.ceil((rect.x + rect.width) * scale));
        int bottom = Math.min(copyHeight, (int) Math.ceil((rect.y + rect.height) * scale));
        // long sums cannot overflow for any image size; alpha is not counted.
        long red = 0, green = 0, blue = 0, count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = pixels[y * copyWidth + x];
                red += (c >> 16) & 0xFF;
                green += (c >> 8) & 0xFF;
                blue += c & 0xFF;
                count++;
            }
        }
        WarpRegion region = new WarpRegion();
        if (count > 0) {
            // Integer division truncates each mean.
            region.red = (int) (red / count);
            region.green = (int) (green / count);
            region.blue = (int) (blue / count);
        }
        return region;
    }

    public WarpRegion sampleRegion(IntRect rect) {
        return sampleColor(toBounds(rect));
    }

    /** The mean brightness of the rect, 0-255. */
    public int averageBrightness(Bounds rect) {
        WarpRegion c = sampleColor(rect);
        // A plain mean of the three channels, truncated, with no luminance weighting.
        return (c.red + c.green + c.blue) / 3;
    }

    public int measureLevel(IntRect rect) {
        return averageBrightness(toBounds(rect));
    }

    /**
     * Tints the pixels toward a colour that runs from src at the left edge to dst at the right,
     * blended in at strength. With useTarget, a level of targetLeft then moves to adjustedLeft on
     * the left and targetRight to adjustedRight on the right, in between likewise.
     */
    public void warp(WarpRegion src, WarpRegion dst, float strength, int adjustedLeft, int adjustedRight) {
        for (int x = 0; x < copyWidth; x++) {
            // t runs from 0 at the first column to 1 at the last; a one-column copy uses the left
            // values.
            float t = copyWidth > 1 ? (float) x / (copyWidth - 1) : 0f;
            float red = src.red + (dst.red - src.red) * t;
            float green = src.green + (dst.green - src.green) * t;
            float blue = src.blue + (dst.blue - src.blue) * t;
            float gain = 1f;
            if (useTarget) {
                float target = targetLeft + (targetRight - targetLeft) * t;
                // The gain scales every channel, so a pixel at the target level lands on the
                // adjusted level. Targets 100 and 200 with adjusted 120 and 180 give a gain of 1.2
                // at the left and 1 in the middle. A zero target keeps the gain at 1 and avoids
                // dividing by zero.
                gain = target == 0 ? 1f : (adjustedLeft + (adjustedRight - adjustedLeft) * t) / target;
            }
            for (int y = 0; y < copyHeight; y++) {
                int i = y * copyWidth + x;
                int c = pixels[i];
                // Alpha is kept. Each channel is tinted first, then scaled by the gain, then
                // rounded and clamped to 0-255.
                pixels[i] = (c & 0xFF000000)
                        | channel(mix((c >> 16) & 0xFF, red, strength) * gain) << 16
                        | channel(mix((c >> 8) & 0xFF, green, strength) * gain) << 8
                        | channel(mix(c & 0xFF, blue, strength) * gain);
            }
        }
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    /**
     * Changes the contrast by amount (-0.1 is a tenth less) around level, and lays the result
     * over the image at the opacity set.
     */
    public void adjust(float amount, int level) {
        // Opacity 255 gives the full change, 0 none.
        float alpha = opacity / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xFF000000)
                    | contrast((c >> 16) & 0xFF, amount, level, alpha) << 16
                    | contrast((c >> 8) & 0xFF, amount, level, alpha) << 8
                    | contrast(c & 0xFF, amount, level, alpha);
        }
    }

    /** A new bitmap of the current pixels; it stays valid after release(). */
    public Bitmap getBitmap() {
        // Must run before release(), which nulls the array this reads.
        return Bitmap.createBitmap(pixels, copyWidth, copyHeight, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        // Lets the array be collected; the warper cannot be used afterwards.
        pixels = null;
    }

    private static Bounds toBounds(IntRect rect) {
        return new Bounds(rect.x, rect.y, rect.width, rect.height);
    }

    private static float mix(int value, float toward, float amount) {
        return value + (toward - value) * amount;
    }

    private static int contrast(int value, float amount, int level, float alpha) {
        // Value 200, level 100 and amount -0.1 give 190; at opacity 128 the blend gives 195.
        float adjusted = level + (value - level) * (1f + amount);
        return channel(mix(value, adjusted, alpha));
    }

    private static int channel(float value) {
        // Rounds to the nearest value and clamps, so overshoot from gain or contrast saturates
        // instead of spilling into the neighbouring channel's bits.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
