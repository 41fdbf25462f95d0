/*
 * Checked exception that StorageUtils.loadBitmap throws for a missing file or for data it cannot
 * decode.
 */
package com.evvovo.boothcore.exceptions;

/** A file could not be read from storage, or is no image. */
public class ExternalStorageReaderException extends Exception {
    public ExternalStorageReaderException(String message) {
        super(message);
    }
}
