/*
 * Mutable float rectangle (left, top, width, height), used where sampling needs fractional pixel
 * edges.
 */
package com.evvovo.boothcore.utils;

public class Bounds {
    public float x, y, width, height;

    public Bounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
