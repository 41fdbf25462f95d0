/*
 * Immutable set of five facial landmark points, filled from BoothActivity's face extra and shared
 * through FaceDataManager.
 */
package com.evvovo.boothcore.utils;

/** A face's points in photo pixels, y down. The cheek point is the mouth. */
public class Face {
    /**
     * The points are kept as given, and Vector2's fields are public, so changing a point changes
     * the face.
     */
    private final Vector2 leftEye, rightEye, cheek, chin, forehead;

    public Face(Vector2 leftEye, Vector2 rightEye, Vector2 cheek, Vector2 chin, Vector2 forehead) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.cheek = cheek;
        this.chin = chin;
        this.forehead = forehead;
    }

    public Vector2 getLeftEye() {
        return leftEye;
    }

    public Vector2 getRightEye() {
        return rightEye;
    }

    public Vector2 getCheek() {
        return cheek;
    }

    public Vector2 getChin() {
        return chin;
    }

    public Vector2 getForehead() {
        return forehead;
    }
}
