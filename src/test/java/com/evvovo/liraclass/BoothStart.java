/*
 * Test-side launcher. start and intent run BoothActivity the same way for the tests and for the
 * run command. run reads the photo, face and out system properties. It then saves a drawing of the
 * screen and copies the render, the original and their thumbnails into the out folder.
 */
package com.evvovo.liraclass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evvovo.boothcore.utils.PreferencesStore;
import com.evvovo.makeryourpicolder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs BoothActivity under Robolectric, the app's host here, on a photo and its
 * face points, then writes the screen and copies the saved files out. Left out of the default test
 * run; see the README:
 * mvn -B test -Dtest=BoothStart -Dphoto=PHOTO -Dface=x,y,... -Dout=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class BoothStart {

    /** Starts BoothActivity as the launcher would and waits for its render thread, if any, to end. */
    static Activity start(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // started any render thread before the join below.
        Activity activity = Robolectric.buildActivity(BoothActivity.class, intent).setup().get();
        // Joins by name, matching the thread BoothActivity starts; when the start is refused no
        // such thread exists and nothing is awaited.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("render")) {
                thread.join();
            }
        }
        // Runs the tasks the render thread posted with runOnUiThread, such as the toast and the
        // image.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent intent(Uri photo, float[] face) {
        return new Intent(RuntimeEnvironment.getApplication(), BoothActivity.class)
                .setData(photo).putExtra(BoothActivity.EXTRA_FACE, face);
    }

    @Test
    public void run() throws Exception {
        // All three properties must be set, since getProperty gives null for a missing one and the
        // run then fails. Face values are comma-separated and trimmed: "120, 200,180,200" gives
        // four floats.
        String[] points = System.getProperty("face").split(",");
        float[] face = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            face[i] = Float.parseFloat(points[i].trim());
        }
        File out = new File(System.getProperty("out"));
        out.mkdirs();
        Activity activity = start(intent(Uri.fromFile(new File(System.getProperty("photo"))), face));

        View screen = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size into a new bitmap, which is saved as
        // screen.png.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File screenFile = new File(out, "screen.png");
        try (FileOutputStream stream = new FileOutputStream(screenFile)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + screenFile.getAbsolutePath());

        String id = PreferencesStore.getInstance(activity).getLastRenderId();
        for (String dir : new String[] {StoragePaths.outputDir, StoragePaths.thumbnailDir}) {
            for (String suffix : new String[] {"_r.jpg", "_o.jpg"}) {
                File saved = new File(dir + id + suffix);
                // A null id or a missing file is skipped, so a refused start still leaves the
                // screen image.
                if (id != null && saved.isFile()) {
                    // The copy is prefixed with the folder's name. File drops the trailing '/', so
                    // output/<id>_r.jpg becomes output_<id>_r.jpg.
                    File copy = new File(out, new File(dir).getName() + "_" + saved.getName());
                    Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("saved: " + copy.getAbsolutePath());
                }
            }
        }
    }
}
