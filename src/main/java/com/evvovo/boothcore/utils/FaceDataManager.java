/*
 * Process-wide holder for the one current Face. BoothActivity stores it before its render thread
 * starts, and every caller reaches it through the same static instance, whatever context is
 * passed.
 */
package com.evvovo.boothcore.utils;

import android.content.Context;

/** Holds the face of the photo being aged, for the whole app. */
public class FaceDataManager {
    private static final FaceDataManager INSTANCE = new FaceDataManager();

    private Face face;

    public static FaceDataManager getInstance(Context context) {
        return INSTANCE;
    }

    public Face getFace() {
        return face;
    }

    public void setFace(Face face) {
        this.face = face;
    }
}
