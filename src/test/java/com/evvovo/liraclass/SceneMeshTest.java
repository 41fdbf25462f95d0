/*
 * Tests SceneMesh deformation on square grids. AgingRenderer.buildSceneMesh is checked to move
 * chin and cheek vertices while rows above the face stay. Direct handles are checked for linear
 * fall-off within their radius. Anchors are checked to pin vertices until closeGroup.
 */
package com.evvovo.liraclass;

import com.evvovo.boothcore.mesh.SceneMesh;
import com.evvovo.boothcore.utils.FaceDataManager;
import com.evvovo.boothcore.utils.ImageSize;
import com.evvovo.boothcore.utils.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SceneMeshTest {

    /**
     * Builds a grid with square cells; 10 px cells on a 100 px side give 10 columns.
     */
    private static SceneMesh grid(int width, int height, int cell) {
        SceneMesh mesh = new SceneMesh(width, height);
        mesh.setCellSize(new ImageSize(cell, cell));
        mesh.build();
        return mesh;
    }

    /** Index of the x of the vertex at column, row (row 0 at the bottom). */
    private static int at(SceneMesh mesh, int column, int row) {
        // Vertices are stored as x,y pairs row by row, with columns + 1 per row. With 10 columns,
        // vertex (5, 5) starts at (5 × 11 + 5) × 2 = 120, and its y sits at index + 1.
        return (row * (mesh.columns + 1) + column) * 2;
    }

    @Test
    public void buildSceneMeshSagsTheChinAndCheeksAndLeavesTheRest() {
        // The face must be in the shared manager before buildSceneMesh runs, because that call
        // takes only the context and the sizes.
        FaceDataManager.getInstance(RuntimeEnvironment.getApplication()).setFace(Portrait.face());
        SceneMesh mesh = grid(Portrait.WIDTH, Portrait.HEIGHT, 10);
        // The vertices are cloned because they change in place.
        float[] built = mesh.mesh.vertices.clone();

        AgingRenderer.buildSceneMesh(RuntimeEnvironment.getApplication(), mesh, Portrait.WIDTH, Portrait.HEIGHT);

        float[] v = mesh.mesh.vertices;
        int cheek = at(mesh, 15, 13); // (150, 130) y up: at a cheek handle that pulls down
        // With y pointing up, a smaller y means the vertex moved down.
        assertTrue(v[cheek + 1] < built[cheek + 1]);
        int jaw = at(mesh, 9, 10); // (90, 100) y up: at the left chin handle, pulled down and out
        assertTrue(v[jaw] < built[jaw]);
        assertTrue(v[jaw + 1] < built[jaw + 1]);
        int above = at(mesh, 0, 30); // rows from y = 300 up, above the face, stay
        // Every value from row 30 to the end of the array must match exactly.
        assertArrayEquals(Arrays.copyOfRange(built, above, built.length),
                Arrays.copyOfRange(v, above, v.length), 0f);
    }

    @Test
    public void handlesFallOffToTheirRadiusAndAnchorsHoldTheirGroup() {
        SceneMesh mesh = grid(100, 100, 10);
        float[] built = mesh.mesh.vertices.clone();
        float[] v = mesh.mesh.vertices;
        int center = at(mesh, 5, 5), near = at(mesh, 6, 5), beyond = at(mesh, 7, 5);

        mesh.addHandle(Vector2.of(50, 50), Vector2.of(60, 50), 15);
        // The bare 0.2 means the center vertex starts at 0, and a 10 px move on this 100 px grid
        // adds 0.2.
        assertEquals(0.2f, v[center], 1e-5); // the full move, 10 px, at the center
        // The fall-off is linear: 1 − 10/15 = 1/3 of the move.
        assertEquals(built[near] + 0.2f / 3, v[near], 1e-5); // a third of it 10 px out
        // At 20 px out, beyond the radius of 15, the vertex does not move at all.
        assertEquals(built[beyond], v[beyond], 0f);

        mesh.addAnchor(Vector2.of(50, 50), 5);
        assertEquals(built[center], v[center], 0f); // back where the group began
        // While the group stays open, the anchor also cancels later handles.
        mesh.addHandle(Vector2.of(50, 50), Vector2.of(60, 50), 15);
        assertEquals(built[center], v[center], 0f);

        mesh.closeGroup(); // the anchor lets go
        mesh.addHandle(Vector2.of(50, 50), Vector2.of(50, 60), 20);
        // After the group is closed, a 10 px upward move at the center adds 0.2 to its y.
        assertEquals(0.2f, v[center + 1], 1e-5);
    }
}
