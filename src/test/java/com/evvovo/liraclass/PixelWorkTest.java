/*
 * Tests the aging pixel work on the drawn portrait and on small one-colour bitmaps. AgingRenderer
 * is set up in a fixed order: the face goes into the shared FaceDataManager, then the mesh is
 * built and sagged, then regions are computed, and only then are details drawn. LayerBlender
 * greying is checked against half-scale masks. BitmapWarper is checked for colour sampling and for
 * left-to-right colour and level ramps.
 */
package com.evvovo.liraclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.evvovo.boothcore.mesh.SceneMesh;
import com.evvovo.boothcore.utils.Bounds;
import com.evvovo.boothcore.utils.Face;
import com.evvovo.boothcore.utils.FaceDataManager;
import com.evvovo.boothcore.utils.ImageSize;
import com.evvovo.boothcore.utils.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PixelWorkTest {

    /**
     * A mutable bitmap of one colour, used both as an input image and as the base for hand-drawn
     * masks.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Absolute gap between the channel averages of the two bitmaps at one pixel, from 0 to 255.
     */
    private static int difference(Bitmap a, Bitmap b, int x, int y) {
        return Math.abs(Portrait.brightness(a.getPixel(x, y)) - Portrait.brightness(b.getPixel(x, y)));
    }

    /**
     * Each channel may be off by one to allow for rounding.
     */
    private static void assertColor(int red, int green, int blue, int color) {
        assertEquals(red, Color.red(color), 1);
        assertEquals(green, Color.green(color), 1);
        assertEquals(blue, Color.blue(color), 1);
    }

    @Test
    public void drawAgingDetailsLaysTheTexturesOnTheFeatures() {
        Context context = RuntimeEnvironment.getApplication();
        // The face goes into the shared manager first, because the renderer calls below take only
        // the context, the sizes and the images.
        FaceDataManager.getInstance(context).setFace(Portrait.face());
        Bitmap original = Portrait.draw(true);
        SceneMesh mesh = new SceneMesh(Portrait.WIDTH, Portrait.HEIGHT);
        mesh.setCellSize(new ImageSize(10, 10));
        mesh.build();
        AgingRenderer.buildSceneMesh(context, mesh, Portrait.WIDTH, Portrait.HEIGHT);
        AgingRenderer.computeRegions(context, Portrait.WIDTH, Portrait.HEIGHT, original);
        // Details are drawn onto a mutable copy, so the original stays unchanged for comparison.
        Bitmap scene = original.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap aged = AgingRenderer.drawAgingDetails(context, Portrait.WIDTH, Portrait.HEIGHT, new Canvas(scene), scene);

        assertTrue(difference(original, aged, 150, 250) > 15); // between the eyes and the mouth
        assertTrue(difference(original, aged, 105, 185) > 15); // beside the left eye
        assertTrue(difference(original, aged, 150, 300) > 15); // under the mouth
        // Corners far from every feature may change by at most 5 in brightness.
        assertTrue(difference(original, aged, 5, 395) <= 5); // a corner: only the last contrast pass
        assertTrue(difference(original, aged, 290, 20) <= 5);
    }

    @Test
    public void eyesInTheHairTakeTheBottomRegionsForThatRenderOnly() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap portrait = Portrait.draw(true);
        Face face = Portrait.face();
        // Both eyes move 50 px up to y = 150, the forehead's height, while the other points are
        // kept.
        FaceDataManager.getInstance(context).setFace(new Face(Vector2.of(115, 150), Vector2.of(185, 150),
                face.getCheek(), face.getChin(), face.getForehead()));
        AgingRenderer.computeRegions(context, Portrait.WIDTH, Portrait.HEIGHT, portrait);
        assertTrue(AgingRenderer.isOutOfRange);

        FaceDataManager.getInstance(context).setFace(face);
        // Computing again with the real face clears the static flag, so it reflects only the
        // latest call.
        AgingRenderer.computeRegions(context, Portrait.WIDTH, Portrait.HEIGHT, portrait);
        assertFalse(AgingRenderer.isOutOfRange);
    }

    @Test
    public void blendGreysTheMaskedHairOnly() {
        // Dark brown hair, with a brightness of 40.
        Bitmap hair = filled(40, 40, Color.rgb(50, 40, 30));
        // The masks are 20x20 for a 40x40 photo, which is half its scale. The white left half, x 0
        // to 9, covers photo x 0 to 19.
        Bitmap cloudMask = filled(20, 20, Color.TRANSPARENT);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                cloudMask.setPixel(x, y, Color.WHITE);
            }
        }
        // The closed mask is fully white, so only the cloud mask limits where greying happens.
        Bitmap closedMask = filled(20, 20, Color.WHITE);

        Bitmap greyed = new LayerBlender().blend(hair, cloudMask, closedMask, RuntimeEnvironment.getApplication(), null);

        assertEquals(40, greyed.getWidth());
        // (5, 20) lies under the white half of the cloud mask.
        int grey = greyed.getPixel(5, 20);
        assertTrue(Portrait.brightness(grey) > 120);
        // Red and blue nearly equal means a neutral grey rather than brown.
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 5);
        // (35, 20) is outside the mask and must come back exactly unchanged.
        assertEquals(hair.getPixel(35, 20), greyed.getPixel(35, 20));
    }

    @Test
    public void sampleColorLeavesOutWhatLiesOutsideTheImage() {
        Bitmap halves = filled(20, 20, Color.BLUE);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 10; x++) {
                halves.setPixel(x, y, Color.RED);
            }
        }
        // The left half, x 0 to 9, is red and the right half is blue.
        BitmapWarper warper = new BitmapWarper(halves, 0.5f);

        WarpRegion leftHalf = warper.sampleColor(new Bounds(-10, 0, 20, 20)); // half of it outside
        // Only the red half inside the image is averaged. Counting the 200 outside pixels as black
        // would give about 127 instead of 255.
        assertColor(255, 0, 0, Color.rgb(leftHalf.red, leftHalf.green, leftHalf.blue));
        WarpRegion outside = warper.sampleColor(new Bounds(30, 30, 10, 10));
        // A box wholly outside the image yields zero for every channel.
        assertColor(0, 0, 0, Color.rgb(outside.red, outside.green, outside.blue));
    }

    @Test
    public void warpRunsFromTheLeftColourToTheRight() {
        WarpRegion red = new WarpRegion();
        red.red = 200;
        WarpRegion blue = new WarpRegion();
        blue.blue = 200;
        // The bitmap is 11 px wide, so pixel 5 is exactly midway: 200 × (1 − 5/10) = 100 for each
        // end colour.
        BitmapWarper tint = new BitmapWarper(filled(11, 3, Color.WHITE));
        tint.warp(red, blue, 1f, 0, 0);
        Bitmap tinted = tint.getBitmap();
        assertColor(200, 0, 0, tinted.getPixel(0, 1));
        assertColor(100, 0, 100, tinted.getPixel(5, 1));
        assertColor(0, 0, 200, tinted.getPixel(10, 1));

        // With a target, the level targetLeft moves to adjustedLeft on the left, targetRight to
        // adjustedRight on the right.
        BitmapWarper level = new BitmapWarper(filled(11, 3, Color.rgb(100, 100, 100)));
        level.useTarget = true;
        level.targetLeft = 100;
        level.targetRight = 100;
        // With both targets at 100, the grey 100 is moved to 200 at the left edge and to 50 at the
        // right.
        level.warp(red, blue, 0f, 200, 50);
        Bitmap levelled = level.getBitmap();
        assertColor(200, 200, 200, levelled.getPixel(0, 1));
        assertColor(50, 50, 50, levelled.getPixel(10, 1));
    }
}
