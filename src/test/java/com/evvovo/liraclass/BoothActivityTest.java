/*
 * End-to-end Robolectric tests of BoothActivity. One renders a drawn portrait and checks the saved
 * files and their sizes, the visible changes to face and hair, the year counter and the shown
 * image. The other starts without a photo and checks that nothing is rendered or saved.
 */
package com.evvovo.liraclass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovo.boothcore.utils.PreferencesStore;
import com.evvovo.makeryourpicolder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BoothActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void agesThePortraitSavesItAndShowsIt() throws Exception {
        File photo = temp.newFile("portrait.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Portrait.draw(true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // BoothStart.start returns only after the render thread has ended and the main looper is
        // idle, so the files and views checked below are final.
        Activity activity = BoothStart.start(BoothStart.intent(Uri.fromFile(photo), Portrait.FACE));

        PreferencesStore store = PreferencesStore.getInstance(activity);
        assertEquals("rendered", store.getState());
        String id = store.getLastRenderId();
        Bitmap render = BitmapFactory.decodeFile(StoragePaths.outputDir + id + "_r.jpg");
        Bitmap original = BitmapFactory.decodeFile(StoragePaths.outputDir + id + "_o.jpg");
        assertEquals(Portrait.WIDTH, render.getWidth());
        assertEquals(Portrait.HEIGHT, original.getHeight());
        for (String suffix : new String[] {"_r.jpg", "_o.jpg"}) {
            Bitmap thumb = BitmapFactory.decodeFile(StoragePaths.thumbnailDir + id + suffix);
            // Thumbnails must be a third of the portrait in each direction, by integer division.
            assertEquals(Portrait.WIDTH / 3, thumb.getWidth());
            assertEquals(Portrait.HEIGHT / 3, thumb.getHeight());
        }

        int changed = 0;
        // Samples every fourth pixel of a 100 x 140 area, 25 x 35 = 875 points; more than 50 of
        // them must differ in brightness by over 8.
        for (int y = 180; y < 320; y += 4) {
            for (int x = 100; x < 200; x += 4) {
                if (Math.abs(Portrait.brightness(render.getPixel(x, y)) - Portrait.brightness(original.getPixel(x, y))) > 8) {
                    changed++;
                }
            }
        }
        assertTrue("the face is aged: " + changed, changed > 50);
        assertTrue("the hair is greyed",
                Portrait.brightness(render.getPixel(Portrait.HAIR_X, Portrait.HAIR_Y))
                        > Portrait.brightness(original.getPixel(Portrait.HAIR_X, Portrait.HAIR_Y)) + 30);

        int counted = Integer.parseInt(((TextView) activity.findViewById(R.id.years_counter)).getText().toString());
        assertTrue("counted to " + counted, counted >= year + 30 && counted <= year + 35);
        assertNotNull(((ImageView) activity.findViewById(R.id.render_view)).getDrawable());
    }

    @Test
    public void withNoPhotoShowsTheMessageAndSavesNothing() throws Exception {
        Activity activity = BoothStart.start(BoothStart.intent(null, Portrait.FACE));

        assertEquals(activity.getString(R.string.no_photo), ShadowToast.getTextOfLatestToast());
        assertNull(PreferencesStore.getInstance(activity).getLastRenderId());
        // File.list returns null for a directory that does not exist, so this shows the output
        // folder was never made. outputDir itself was set before the start was refused.
        assertNull(new File(StoragePaths.outputDir).list());
    }
}
