/*
 * Mutable colour triple; a new one is black until sampling fills it.
 */
package com.evvovo.liraclass;

/** A sampled colour, each channel 0-255. */
public class WarpRegion {
    public int red, green, blue;
}
