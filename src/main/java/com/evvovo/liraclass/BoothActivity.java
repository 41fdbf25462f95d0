/*
 * Entry activity that checks its Intent, saves the photo as the working start image, and publishes
 * the face points through FaceDataManager. It then runs AgingRenderer on a background thread named
 * "render" and shows the file named by the id in PreferencesStore. Any missing input or failed
 * step ends in the same no_photo toast.
 */
package com.evvovo.liraclass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvovo.boothcore.exceptions.ExternalStorageWriterException;
import com.evvovo.boothcore.utils.Face;
import com.evvovo.boothcore.utils.FaceDataManager;
import com.evvovo.boothcore.utils.PreferencesStore;
import com.evvovo.boothcore.utils.StorageUtils;
import com.evvovo.boothcore.utils.Vector2;
import com.evvovo.makeryourpicolder.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The launcher. Takes the photo from the Intent's data Uri and the face from its float[] extra
 * "face" (left eye, right eye, cheek (the mouth), chin, forehead: x,y pairs in photo pixels),
 * ages the photo on a worker thread and shows the render.
 */
public class BoothActivity extends Activity {
    public static final String EXTRA_FACE = "face";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booth);
        YearsCounterView counterView = findViewById(R.id.years_counter);
        ImageView renderView = findViewById(R.id.render_view);

        // The folders are set before anything else, because saveAsStart and the render path read
        // them; they are set even when the start is refused.
        String base = getExternalFilesDir(null).getAbsolutePath();
        StoragePaths.workingDir = base + "/working/";
        StoragePaths.outputDir = base + "/output/";
        StoragePaths.thumbnailDir = base + "/thumbnails/";

        float[] face = getIntent().getFloatArrayExtra(EXTRA_FACE);
        // Ten floats are the five x,y points, and any extra values are ignored. The photo is
        // decoded only when the points are usable.
        Bitmap photo = face != null && face.length >= 10 ? readPhoto(getIntent().getData()) : null;
        if (photo == null || !saveAsStart(photo)) {
            Toast.makeText(this, R.string.no_photo, Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the thread starts, so the render thread sees it: Thread.start orders earlier
        // writes before the new thread's actions.
        FaceDataManager.getInstance(this).setFace(new Face(Vector2.of(face[0], face[1]), Vector2.of(face[2], face[3]),
                Vector2.of(face[4], face[5]), Vector2.of(face[6], face[7]), Vector2.of(face[8], face[9])));

        int width = photo.getWidth();
        int height = photo.getHeight();
        // The name "render" is what BoothStart.start looks for in order to wait for the render.
        new Thread(() -> {
            if (!AgingRenderer.renderAgedPhoto(this, width, height, counterView)) {
                runOnUiThread(() -> Toast.makeText(this, R.string.no_photo, Toast.LENGTH_LONG).show());
                return;
            }
            // The id is read only after the render returns true, so it names the render just made.
            // The file is decoded when the UI task runs.
            String renderPath = StoragePaths.outputDir + PreferencesStore.getInstance(this).getLastRenderId() + "_r.jpg";
            runOnUiThread(() -> renderView.setImageBitmap(BitmapFactory.decodeFile(renderPath)));
        }, "render").start();
    }

    private static boolean saveAsStart(Bitmap photo) {
        try {
            // PNG keeps the start image lossless. A write failure becomes false and brings the
            // same toast as a missing photo.
            StorageUtils.saveBitmap(photo, StoragePaths.workingDir, "start.png", Bitmap.CompressFormat.PNG, 100);
            return true;
        } catch (ExternalStorageWriterException e) {
            return false;
        }
    }

    private Bitmap readPhoto(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // decodeStream gives null for data it cannot decode, and the caller treats that like a
            // missing photo.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
