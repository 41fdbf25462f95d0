/*
 * Static folder paths shared across the app and its tests; each is null until
 * BoothActivity.onCreate sets it.
 */
package com.evvovo.liraclass;

/** The app's folders, each ending in '/'. BoothActivity sets them at start. */
public class StoragePaths {
    public static String workingDir;
    public static String outputDir;
    public static String thumbnailDir;
}
