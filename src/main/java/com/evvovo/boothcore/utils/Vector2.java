/*
 * Small mutable 2D vector whose static helpers never change their arguments; it serves for face
 * landmarks and mesh distances.
 */
package com.evvovo.boothcore.utils;

/**
 * A 2D point or direction. The operations are static and return new vectors.
 */
public class Vector2 {
    public float x, y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2 of(float x, float y) {
        return new Vector2(x, y);
    }

    public static Vector2 add(Vector2 a, Vector2 b) {
        return of(a.x + b.x, a.y + b.y);
    }

    public static Vector2 subtract(Vector2 a, Vector2 b) {
        return of(a.x - b.x, a.y - b.y);
    }

    public static Vector2 scale(Vector2 v, float f) {
        return of(v.x * f, v.y * f);
    }

    /** The unit vector along v; a zero vector stays zero. */
    public static Vector2 normalize(Vector2 v) {
        float l = length(v);
        // Only an exact zero length takes the zero branch; any other length, however small, is
        // divided by.
        return l == 0 ? of(0, 0) : of(v.x / l, v.y / l);
    }

    public static Vector2 negate(Vector2 v) {
        return of(-v.x, -v.y);
    }

    public static float length(Vector2 v) {
        // hypot avoids overflow or underflow in the squares before the float cast.
        return (float) Math.hypot(v.x, v.y);
    }

    public static float distance(Vector2 a, Vector2 b) {
        return length(subtract(a, b));
    }

    public static Vector2 midpoint(Vector2 a, Vector2 b) {
        return of((a.x + b.x) / 2f, (a.y + b.y) / 2f);
    }

    /** v turned a quarter: (-v.y, v.x). In y-down bitmap coordinates (1, 0) gives (0, 1), downwards. */
    public static Vector2 perpendicular(Vector2 v) {
        return of(-v.y, v.x);
    }

    /** atan2(y, x) in radians. */
    public static float angle(Vector2 v) {
        // The result lies in -pi..pi. For example, (0, -2), which points up in y-down coordinates,
        // gives -pi/2.
        return (float) Math.atan2(v.y, v.x);
    }

    /** The unit vector at rad radians: (cos, sin). */
    public static Vector2 fromAngle(float rad) {
        return of((float) Math.cos(rad), (float) Math.sin(rad));
    }

    public static boolean isSame(Vector2 a, Vector2 b) {
        // Exact float equality with no tolerance, so NaN is never the same as itself.
        return a.x == b.x && a.y == b.y;
    }
}
