/*
 * Loads and saves bitmaps on the file system and turns every failure into one of the two checked
 * storage exceptions. Callers therefore catch a single type for reading and a single type for
 * writing.
 */
package com.evvovo.boothcore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvovo.boothcore.exceptions.ExternalStorageReaderException;
import com.evvovo.boothcore.exceptions.ExternalStorageWriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageUtils {

    public static Bitmap loadBitmap(String path) throws ExternalStorageReaderException {
        // decodeFile returns null for data it cannot decode, so a missing path and a non-image end
        // in the same exception.
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            throw new ExternalStorageReaderException("No image at " + path);
        }
        return bitmap;
    }

    /** Writes bitmap to dir + name, making dir first if it must. */
    public static void saveBitmap(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format, int quality)
            throws ExternalStorageWriterException {
        File folder = new File(dir);
        // If the folder cannot be made, opening the stream below throws, and that is wrapped like
        // any other write failure.
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            if (!bitmap.compress(format, quality, out)) {
                // compress reports encoder failure by returning false. Throwing here sends it
                // through the same wrapping and still closes the stream.
                throw new IOException("could not encode the bitmap");
            }
        } catch (IOException e) {
            throw new ExternalStorageWriterException("Could not write " + dir + name, e);
        }
    }
}
