/*
 * Builds a regular grid of normalised vertices over a photo, then deforms it in groups. Each
 * handle drags the free vertices near it with a power falloff. Each anchor puts vertices back
 * where the group began and shields them from later handles. Call setCellSize, then build. Handles
 * and anchors then work on the shared vertex array until closeGroup snapshots it as the start of
 * the next group.
 */
package com.evvovo.boothcore.mesh;

import com.evvovo.boothcore.utils.ImageSize;
import com.evvovo.boothcore.utils.Vector2;

/**
 * A grid over a width x height photo that handles pull and anchors hold. Vertices are normalised
 * to -1..1 with y up: row 0 is the bottom (y = -1), column 0 the left (x = -1). Handles and
 * anchors are given in photo pixels with y up, radii in pixels.
 */
public class SceneMesh {
    public final Mesh mesh = new Mesh();
    public int columns, rows;

    private final int width, height;
    private ImageSize cellSize;
    private int mode = 1;
    private float weight = 1f;
    // Where the vertices stood when the current group began, and which of them its anchors hold.
    private float[] groupStart;
    private boolean[] anchored;

    public SceneMesh(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCellSize(ImageSize cellSize) {
        this.cellSize = cellSize;
    }

    public void build() {
        // setCellSize must come first. Integer division drops a partial cell at the right or top,
        // and the grid below is still stretched over -1..1: a 300x400 photo with 20x20 cells gives
        // 15 x 20 cells and 16 x 21 vertices. Cells must be no larger than the photo, so that
        // columns and rows stay at least 1 for the divisions below.
        columns = width / cellSize.width;
        rows = height / cellSize.height;
        float[] vertices = new float[(columns + 1) * (rows + 1) * 2];
        for (int row = 0; row <= rows; row++) {
            for (int column = 0; column <= columns; column++) {
                int i = (row * (columns + 1) + column) * 2;
                vertices[i] = -1f + 2f * column / columns;
                vertices[i + 1] = -1f + 2f * row / rows;
            }
        }
        mesh.vertices = vertices;
        // Sizes the group snapshot and the anchor flags to the new grid; handles and anchors need
        // both.
        closeGroup();
    }

    /** The falloff's power: 1 linear, 2 quadratic, 3 cubic, as (1 - distance / radius)^mode. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** Moves each free vertex within radius of center by (target - center) * weight * falloff. */
    public void addHandle(Vector2 center, Vector2 target, float radius) {
        float[] v = mesh.vertices;
        for (int i = 0; i < v.length; i += 2) {
            if (anchored[i / 2]) {
                continue;
            }
            // Distance is measured from the vertex's current position, so handles compound: a
            // later handle sees the moves of earlier ones.
            float d = Vector2.distance(toPixels(v, i), center);
            if (d >= radius) {
                continue;
            }
            // With radius 100, d 50, mode 2 and weight 1, f is 0.25. A 40 px drag on a 400 px wide
            // photo then moves x by 40 * 0.25 * 2 / 400 = 0.05, which is 10 px.
            float f = weight * (float) Math.pow(1 - d / radius, mode);
            v[i] += (target.x - center.x) * f * 2f / width;
            v[i + 1] += (target.y - center.y) * f * 2f / height;
        }
    }

    /** Puts the vertices within radius of point back where the group began and holds them there. */
    public void addAnchor(Vector2 point, float radius) {
        float[] v = mesh.vertices;
        for (int i = 0; i < v.length; i += 2) {
            // Anchors test the group-start positions, not the current ones, and they undo this
            // group's earlier handles on the vertices they catch.
            if (Vector2.distance(toPixels(groupStart, i), point) < radius) {
                anchored[i / 2] = true;
                v[i] = groupStart[i];
                v[i + 1] = groupStart[i + 1];
            }
        }
    }

    /** Ends the group: its anchors let go, and the next group starts from here. */
    public void closeGroup() {
        // A copy, so that later handles can move mesh.vertices without disturbing the snapshot
        // that anchors return to.
        groupStart = mesh.vertices.clone();
        anchored = new boolean[groupStart.length / 2];
    }

    private Vector2 toPixels(float[] v, int i) {
        // Maps -1..1 back to 0..width and 0..height; x = 0 lands on width / 2.
        return Vector2.of((v[i] + 1f) / 2f * width, (v[i + 1] + 1f) / 2f * height);
    }

    @Override
    public String toString() {
        return "SceneMesh " + columns + "x" + rows + " cells over " + width + "x" + height;
    }
}
