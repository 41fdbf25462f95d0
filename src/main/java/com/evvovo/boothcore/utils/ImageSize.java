/*
 * Mutable integer width and height, such as SceneMesh's cell size.
 */
package com.evvovo.boothcore.utils;

public class ImageSize {
    public int width, height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
