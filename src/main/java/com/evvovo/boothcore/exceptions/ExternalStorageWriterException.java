/*
 * Checked exception that StorageUtils.saveBitmap throws, wrapping the IOException of a failed
 * write or encode.
 */
package com.evvovo.boothcore.exceptions;

/** A file could not be written to storage. */
public class ExternalStorageWriterException extends Exception {
    public ExternalStorageWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
