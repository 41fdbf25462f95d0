/*
 * Checks CloudMask on the drawn portrait. Each test fills a mask with the photo and four face
 * points, then calls buildMask, which fills the outline, before buildClosedMask. The masks come
 * out at half the photo's scale, so photo coordinates are halved before a pixel is read.
 */
package com.evvovo.liraclass;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evvovo.boothcore.utils.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudMaskTest {

    /**
     * Takes the eyes, chin and forehead from Portrait.FACE as the left, right, tip and anchor
     * points; the cheek pair at indices 4 and 5 is not used.
     */
    private static CloudMask maskOf(Bitmap photo) {
        CloudMask mask = new CloudMask();
        mask.sourceImage = photo;
        float[] f = Portrait.FACE;
        mask.leftPoint = Vector2.of(f[0], f[1]);
        mask.rightPoint = Vector2.of(f[2], f[3]);
        mask.tipPoint = Vector2.of(f[6], f[7]);
        mask.anchorPoint = Vector2.of(f[8], f[9]);
        return mask;
    }

    /**
     * True only when every pixel has alpha 0, so any drawn pixel, however faint, fails the check.
     */
    private static boolean blank(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void buildMaskOutlinesTheHair() {
        CloudMask mask = maskOf(Portrait.draw(true));

        Bitmap cloud = mask.buildMask(RuntimeEnvironment.getApplication());

        assertFalse(mask.outline.isEmpty());
        // The mask is half the photo width: 150 px for the 300 px portrait.
        assertEquals(Portrait.WIDTH / 2, cloud.getWidth());
        // The hair point (150, 90) lies inside the drawn hair band and above the face oval; it is
        // read at (75, 45) in the mask.
        int hair = cloud.getPixel(Portrait.HAIR_X / 2, Portrait.HAIR_Y / 2);
        assertEquals(255, Color.alpha(hair));
        assertTrue(Portrait.brightness(hair) > 180); // white times the light cloud texture
        assertEquals(0, Color.alpha(cloud.getPixel(150 / 2, 250 / 2))); // the face is left out
        // Mask pixel (5, 195) is photo pixel (10, 390), below the bottom of the face oval at y =
        // 350.
        assertEquals(0, Color.alpha(cloud.getPixel(5, 195))); // and so is the background below

        Bitmap closed = mask.buildClosedMask(RuntimeEnvironment.getApplication());
        assertEquals(255, Color.alpha(closed.getPixel(Portrait.HAIR_X / 2, Portrait.HAIR_Y / 2)));
    }

    @Test
    public void aPhotoWithNoHairGivesAnEmptyOutlineAndBlankMasks() {
        CloudMask mask = maskOf(Portrait.draw(false));

        assertTrue(blank(mask.buildMask(RuntimeEnvironment.getApplication())));
        // The outline is only checked after buildMask has run.
        assertTrue(mask.outline.isEmpty());
        Bitmap closed = mask.buildClosedMask(RuntimeEnvironment.getApplication());
        assertEquals(Portrait.WIDTH / 2, closed.getWidth());
        assertTrue(blank(closed));
    }

    @Test
    public void closingMovesBothPointsOfAFlatMiddlePairOutward() {
        CloudMask mask = maskOf(Portrait.draw(true));
        mask.buildMask(RuntimeEnvironment.getApplication());
        // coreB is kept so the test can measure how far the second outline point ends up from it.
        Vector2 coreB = Vector2.of(100, 100);
        // This hand-made outline replaces the one traced from the photo. Its middle pair at y =
        // 100 is flat and lies between two lower end points.
        mask.outline = new ArrayList<>(Arrays.asList(Vector2.of(60, 120), coreB, Vector2.of(140, 100), Vector2.of(180, 120)));

        mask.buildClosedMask(RuntimeEnvironment.getApplication());

        assertEquals(2 * mask.unit, Vector2.distance(coreB, mask.outline.get(1)), 0.01f);
    }
}
