/*
 * Builds an aged version of the face photo in start.png and saves it with thumbnails.
 * renderAgedPhoto drives the pipeline. buildSceneMesh places deformation handles and anchors
 * around the face points on a SceneMesh. applyAgingLayers samples colors and levels near the eyes
 * through computeRegions and blends a cloud mask over the photo. The blended image is drawn
 * through the reordered mesh, then drawAgingDetails multiplies recolored feature textures over it,
 * and saveOutputImages writes the files. All state lives in static fields filled by earlier steps
 * and read by later ones, so two renders running at once would share and overwrite it.
 */
package com.evvovo.liraclass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import com.evvovo.boothcore.exceptions.ExternalStorageReaderException;
import com.evvovo.boothcore.exceptions.ExternalStorageWriterException;
import com.evvovo.boothcore.mesh.SceneMesh;
import com.evvovo.boothcore.utils.BitmapUtils;
import com.evvovo.boothcore.utils.FaceDataManager;
import com.evvovo.boothcore.utils.ImageSize;
import com.evvovo.boothcore.utils.IntRect;
import com.evvovo.boothcore.utils.PreferencesStore;
import com.evvovo.boothcore.utils.StorageUtils;
import com.evvovo.boothcore.utils.Vector2;
import com.evvovo.makeryourpicolder.R;

import java.util.Calendar;
import java.util.Random;

public class AgingRenderer {

    /**
     * Set on every computeRegions call: true when the bottom regions replaced the top ones.
     * applyAgingLayers passes it to CloudMask as mirrored.
     */
    static boolean isOutOfRange = false;
    /**
     * Levels from BitmapWarper.measureLevel, either averaged or taken from the bottom regions by
     * computeRegions. drawFeature shifts each feature's left and right values by them.
     */
    private static int leftLevel;
    private static int rightLevel;
    /**
     * Color samples taken by computeRegions. drawFeature uses them as warp source and destination,
     * and applyAgingLayers hands them to CloudMask.
     */
    private static WarpRegion rightWarp;
    private static WarpRegion leftWarp;
    /**
     * Level of the whole source image, used by drawAgingDetails when adjusting the finished
     * render.
     */
    private static int overallLevel;
    /**
     * Strength passed to BitmapWarper.warp for every feature drawn by drawFeature.
     */
    private static float warpStrength = 0.6f;
    /**
     * Set by renderAgedPhoto before applyAgingLayers runs, because both methods change its
     * animation stage through this field.
     */
    private static YearsCounterView counterView;

    /**
     * Linear map from one range to another: mapRange(5, 0, 10, 100, 200) gives 100 + 5 * 100 / 10
     * = 150. The early return gives new_min exactly at the lower end, which also avoids 0 / 0 when
     * old_min equals old_max and x equals both.
     */
    public static float mapRange(float x, float old_min, float old_max, float new_min, float new_max) {
        if (x == old_min) {
            return new_min;
        }
        float old_range = old_max - old_min;
        float new_range = new_max - new_min;
        return (new_min + (x - old_min) * (new_range) / old_range);
    }

    /**
     * Fills the static rects, leftWarp, rightWarp, leftLevel, rightLevel, overallLevel and
     * isOutOfRange that drawFeature, drawAgingDetails and applyAgingLayers read. It must run before
     * those. Face points are used here in bitmap (y-down) coordinates.
     */
    public static void computeRegions(Context context, int width, int height, Bitmap sourceImage) {
        // Find eye positions
        Vector2 leftEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getLeftEye().x, FaceDataManager.getInstance(context).getFace().getLeftEye().y);
        Vector2 rightEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getRightEye().x, FaceDataManager.getInstance(context).getFace().getRightEye().y);

        // Perpendicular to the eye line in bitmap coordinates. Top regions are moved against it
        // and bottom regions along it.
        Vector2 p = Vector2.perpendicular(Vector2.subtract(rightEye, leftEye));

        ImageSize imageSize = new ImageSize(width, height);

        // Eye vector in flipped (y-up) coordinates; region centers stay in bitmap coordinates
        Vector2 flippedLeftEye = Vector2.of(leftEye.x, imageSize.height - leftEye.y);
        Vector2 eyeVector = Vector2.subtract(Vector2.of(rightEye.x, imageSize.height - rightEye.y), flippedLeftEye);

        // Flipping y does not change length, so distance is the true eye spacing in pixels. Every
        // region size and offset below scales with it.
        float distance = Vector2.length(eyeVector);

        // One warper serves for both the color sampling and the level measurement below, and is
        // released only after all of them.
        BitmapWarper warper = new BitmapWarper(sourceImage, 0.5f);


        // Generate Eye Regions
        float regionWidth = distance * 0.6f;
        float regionHeight = distance * 0.24f;
        float regionOffset = distance * 0.5f;
        float regionSeparation = distance * 0.4f;

        Vector2 regionCenter;
        regionCenter = Vector2.add(leftEye, Vector2.scale(Vector2.normalize(p), -regionOffset));
        // Rect from the center minus half the size, truncated by the int casts. Center (200, 150)
        // gives left 170, top 138, size 60 by 24.
        leftEyeTopRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);
        // Bottom-left center also moves 5 percent of distance against the normalized eye vector.
        // The right side at the matching step moves the same amount with the opposite sign.
        regionCenter = Vector2.add(Vector2.add(leftEye, Vector2.scale(Vector2.normalize(p), regionSeparation)), Vector2.scale(Vector2.normalize(eyeVector), -distance*0.05f));
        leftEyeBottomRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        regionCenter = Vector2.add(rightEye, Vector2.scale(Vector2.normalize(p), -regionOffset));
        rightEyeTopRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        regionCenter = Vector2.add(Vector2.add(rightEye, Vector2.scale(Vector2.normalize(p), regionSeparation)), Vector2.scale(Vector2.normalize(eyeVector), distance*0.05f));
        rightEyeBottomRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        // Top samples become the working warps. The bottom samples stay local until the range
        // check below picks or averages them.
        leftWarp = warper.sampleRegion(leftEyeTopRect);
        rightWarp = warper.sampleRegion(rightEyeTopRect);
        WarpRegion leftWarpBottom = warper.sampleRegion(leftEyeBottomRect);
        WarpRegion rightWarpBottom = warper.sampleRegion(rightEyeBottomRect);

        // Generate Cheek Regions
        regionWidth = distance * 0.6f;
        regionHeight = distance * 0.24f;
        regionOffset = distance * 0.5f;
        regionSeparation = distance * 0.4f;

        regionCenter = Vector2.add(leftEye, Vector2.scale(Vector2.normalize(p), -regionOffset));
        leftCheekTopRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);
        regionCenter = Vector2.add(Vector2.add(leftEye, Vector2.scale(Vector2.normalize(p), regionSeparation)), Vector2.scale(Vector2.normalize(eyeVector), -distance*0.05f));
        leftCheekBottomRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        regionCenter = Vector2.add(rightEye, Vector2.scale(Vector2.normalize(p), -regionOffset));
        rightCheekTopRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        regionCenter = Vector2.add(Vector2.add(rightEye, Vector2.scale(Vector2.normalize(p), regionSeparation)), Vector2.scale(Vector2.normalize(eyeVector), distance*0.05f));
        rightCheekBottomRect = new IntRect((int)(regionCenter.x - regionWidth / 2.f), (int)(regionCenter.y - regionHeight / 2.f),
                (int) regionWidth, (int) regionHeight);

        leftLevel = warper.measureLevel(leftCheekTopRect);
        rightLevel = warper.measureLevel(rightCheekTopRect);

        // Measures the level over the full image, stored for the final adjustment in
        // drawAgingDetails.
        overallLevel = warper.measureLevel(new IntRect(0, 0, warper.width, warper.height));

        int leftLevelBottom = warper.measureLevel(leftCheekBottomRect);
        int rightLevelBottom = warper.measureLevel(rightCheekBottomRect);

        // Later steps use only the returned WarpRegion objects and ints, not the warper.
        warper.release();


        // if cheek regions are out of range(too bad angle), choose bottom
        int leftDifference = leftLevelBottom - leftLevel;
        int rightDifference = rightLevelBottom - rightLevel;

        // These thresholds apply to bottom minus top levels. If the bottom level is more than 27
        // above or more than 200 below the top on either side, the bottom regions replace the top
        // ones and isOutOfRange is set; otherwise it is cleared, so each render decides it anew.
        if((leftDifference > 27 || rightDifference > 27 || leftDifference < -200 || rightDifference < -200)) {
            leftLevel = leftLevelBottom;
            rightLevel = rightLevelBottom;
            leftWarp = leftWarpBottom;
            rightWarp = rightWarpBottom;
            isOutOfRange = true;

        } else {
            isOutOfRange = false;
            // Integer averages truncate: 150 and 171 give 160. The top WarpRegion objects are
            // changed in place to hold the averaged colors.
            leftLevel = (leftLevel + leftLevelBottom) / 2;
            rightLevel = (rightLevel + rightLevelBottom) / 2;

            leftWarp.red = (leftWarp.red + leftWarpBottom.red) / 2;
            leftWarp.green = (leftWarp.green + leftWarpBottom.green) / 2;
            leftWarp.blue = (leftWarp.blue + leftWarpBottom.blue) / 2;

            rightWarp.red = (rightWarp.red + rightWarpBottom.red) / 2;
            rightWarp.green = (rightWarp.green + rightWarpBottom.green) / 2;
            rightWarp.blue = (rightWarp.blue + rightWarpBottom.blue) / 2;

        }

    }

    /**
     * Order matters here. buildSceneMesh sets the flipped face points and faceRotation, and
     * applyAgingLayers sets the warp state through computeRegions. Both must finish before
     * drawAgingDetails. A missing start.png ends the method with nothing saved. Returns whether the
     * render was saved.
     */
    public static boolean renderAgedPhoto(Context context, int width, int height, YearsCounterView yearsCounterView) {

        // Cell edge is one thirtieth of the width, so a 600 px wide image gets 20 px cells. Widths
        // below 30 give a cell size of 0.
        int cellSize = width / 30;

        try {

            SceneMesh sceneMesh = new SceneMesh(width, height);

            sceneMesh.setCellSize(new ImageSize(cellSize, cellSize));
            // The mesh grid must be built before buildSceneMesh adds handles and anchors to it.
            sceneMesh.build();

            buildSceneMesh(context, sceneMesh, width, height);

            // Stored first, because applyAgingLayers reads counterView.
            counterView = yearsCounterView;
            // nextInt(6) yields 0 to 5, so the counter targets a year 30 to 35 years after the
            // current one.
            int extraYears = new Random().nextInt(6);

            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR) + 30;
            yearsCounterView.startCounting(extraYears + year, System.currentTimeMillis(), 4);

            // A read failure here throws ExternalStorageReaderException, which the catch below
            // turns into false. The output bitmap reuses the source's pixel config.
            Bitmap sourceBitmap = StorageUtils.loadBitmap(StoragePaths.workingDir + "start.png");
            Bitmap renderedBitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());

            Canvas sceneCanvas = new Canvas(renderedBitmap);
            Paint sceneUvPaint = new Paint();
            sceneUvPaint.setFilterBitmap(true);
            sceneUvPaint.setAntiAlias(true);

            // verts is the mesh's own array, so the loops below rewrite the mesh in place. orig is
            // a snapshot so reads are not disturbed by writes.
            float[] verts = sceneMesh.mesh.vertices;
            float[] orig = verts.clone();

            // Flip the rows of the mesh and mirror its x coordinates
            for (int y = 0; y < sceneMesh.rows + 1; y++) {
                for (int x = 0; x < sceneMesh.columns + 1; x++) {
                    // Row y reads from row rows - y. The x coordinate comes from the mirrored
                    // column columns - x and the y coordinate from column x. Traced with the next
                    // loop, x ends up read from column x again, so the net effect of both loops is
                    // a pure row flip.
                    int originalIndexY = ((sceneMesh.columns + 1) * (sceneMesh.rows - y) + x) * 2 + 1;
                    int originalIndexX = ((sceneMesh.columns + 1) * (sceneMesh.rows - y) + (sceneMesh.columns - x)) * 2;

                    int resultIndexX = ((sceneMesh.columns + 1) * y + x) * 2;
                    int resultIndexY = ((sceneMesh.columns + 1) * y + x) * 2 + 1;

                    verts[resultIndexX] = orig[originalIndexX];
                    verts[resultIndexY] = orig[originalIndexY];
                }
            }

            // A fresh snapshot is needed because verts now holds the results of the first pass.
            orig = verts.clone();

            // Mirror the x coordinates within each row
            for (int y = 0; y < sceneMesh.rows + 1; y++) {
                for (int x = 0; x < sceneMesh.columns + 1; x++) {
                    int originalIndexX = ((sceneMesh.columns + 1) * y + (sceneMesh.columns - x)) * 2;

                    int resultIndexX = ((sceneMesh.columns + 1) * y + x) * 2;

                    verts[resultIndexX] = orig[originalIndexX];
                }
            }

            // Map normalized vertices (-1..1) to bitmap coordinates
            for (int y = 0; y < sceneMesh.rows + 1; y++) {
                for (int x = 0; x < sceneMesh.columns + 1; x++) {
                    int verticesIndex = ((sceneMesh.columns + 1) * y + x) * 2;

                    // x maps from -1..1 to 0..width: with width 600, -1 gives 0, 0 gives 300 and 1
                    // gives 600.
                    verts[verticesIndex] = (verts[verticesIndex] / 2.f) + 0.5f;
                    verts[verticesIndex] *= width;

                    verts[verticesIndex + 1] = (verts[verticesIndex + 1] / 2.f) + 0.5f;
                    // y is also flipped to y-down: 1 gives 0 at the top and -1 gives height at the
                    // bottom.
                    verts[verticesIndex + 1] = height - (height * verts[verticesIndex + 1]);

                }
            }

            // The blended photo becomes the mesh texture. drawBitmapMesh reads (columns + 1) *
            // (rows + 1) x,y pairs from verts starting at offset 0, with no per-vertex colors.
            Bitmap yearAgingBitmap = applyAgingLayers(context, width, height, sourceBitmap);
            sceneCanvas.drawBitmapMesh(yearAgingBitmap, sceneMesh.columns, sceneMesh.rows, verts, 0, null, 0, sceneUvPaint);

            counterView.setAnimationStage(1);
            // drawAgingDetails recycles the bitmap passed in and returns a new one, so the
            // variable must be reassigned before saving.
            renderedBitmap = drawAgingDetails(context, width, height, sceneCanvas, renderedBitmap);
            counterView.setAnimationStage(0);

            return saveOutputImages(context, width, height, renderedBitmap);


        } catch (ExternalStorageReaderException ignored) {
            return false;
        }
    }

    /**
     * Flips the four face points to y-up and stores them, together with faceRotation, in the
     * static fields that drawAgingDetails reads. It then adds deformation handles and anchors to
     * the mesh, all sized from the eye spacing and the eye-midpoint-to-cheek vector.
     */
    public static void buildSceneMesh(Context context, SceneMesh sceneMesh, int width, int height) {

        ImageSize imageSize = new ImageSize(width, height);

        Vector2 rawLeftEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getLeftEye().x, FaceDataManager.getInstance(context).getFace().getLeftEye().y);
        Vector2 rawRightEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getRightEye().x, FaceDataManager.getInstance(context).getFace().getRightEye().y);
        Vector2 rawCheek = Vector2.of(FaceDataManager.getInstance(context).getFace().getCheek().x, FaceDataManager.getInstance(context).getFace().getCheek().y);
        Vector2 rawChin = Vector2.of(FaceDataManager.getInstance(context).getFace().getChin().x, FaceDataManager.getInstance(context).getFace().getChin().y);

        Log.d("AgingBooth" , "imageSize width = " + imageSize.width + " height = " + imageSize.height);

        leftEye = Vector2.of(rawLeftEye.x, imageSize.height - rawLeftEye.y);
        rightEye = Vector2.of(rawRightEye.x, imageSize.height - rawRightEye.y);
        cheek = Vector2.of(rawCheek.x, imageSize.height - rawCheek.y);
        chin = Vector2.of(rawChin.x, imageSize.height - rawChin.y);

        Vector2 eyeVector = Vector2.subtract(rightEye, leftEye);
        float distance = Vector2.distance(leftEye, rightEye);

        // Math.toDegrees shows Vector2.angle returns radians. The result is negated before being
        // passed to Canvas.rotate in drawAgingDetails. Level eyes give 0.
        faceRotation = -(float) Math.toDegrees(Vector2.angle(eyeVector));

        // Here p is the eye midpoint, unlike the perpendicular p in computeRegions. eyesCheek runs
        // from it to the cheek point.
        Vector2 p = Vector2.midpoint(rightEye, leftEye);

        Vector2 eyesCheek = Vector2.subtract(cheek, p);
        float eyesCheekDistance = Vector2.distance(p, cheek);
        float cheekChinDistance = Vector2.distance(cheek, chin);

        // Fractions of the eye vector that are applied to the center values computed next to each
        // anchor.
        float leftEyeMouthDistance = 0.06f;
        float leftEyeJawDistance = 0.25f;

        float rightEyeMouthDistance = 0.06f;
        float rightEyeJawDistance = 0.25f;

        // Generate regions

        Log.d("AgingBooth" , "scene = " + sceneMesh);

        sceneMesh.setWeight(0.7f);

        // Chin Nodes
        sceneMesh.setMode(3);
        // Left chin handle: from the chin, 0.8 of the eye vector toward the left and 0.8 of the
        // cheek-to-chin distance against the eyes-to-cheek direction. Its target is 20 percent of
        // that distance back along the direction, plus a small outward step. Radius is 0.38 of
        // eyesCheekDistance.
        Vector2 center = Vector2.add(Vector2.add(chin, Vector2.scale(eyeVector, -0.8f)), Vector2.scale(Vector2.normalize(eyesCheek), -cheekChinDistance * 0.8f));
        sceneMesh.addHandle(center, Vector2.add(Vector2.add(center, Vector2.scale(Vector2.normalize(eyesCheek), cheekChinDistance*0.2f)), Vector2.scale(eyeVector, -0.05f)), eyesCheekDistance * 0.38f);

        sceneMesh.setMode(2);

        center = Vector2.add(Vector2.add(Vector2.add(Vector2.add(leftEye, Vector2.scale(eyesCheek, 0.6f)), Vector2.scale(eyeVector, -leftEyeJawDistance)), Vector2.scale(eyeVector, -leftEyeMouthDistance)), Vector2.scale(eyesCheek, 0.09f));
        // The anchor sits on the eye itself with a radius of 0.4 of the eye spacing. closeGroup
        // follows each handle and anchor pair.
        sceneMesh.addAnchor(leftEye, distance * 0.4f);
        sceneMesh.closeGroup();

        sceneMesh.setMode(3);
        // Mirror of the left chin handle: the eye-vector terms change sign, everything else is the
        // same.
        center = Vector2.add(Vector2.add(chin, Vector2.scale(eyeVector, 0.8f)), Vector2.scale(Vector2.normalize(eyesCheek), -cheekChinDistance * 0.8f));
        sceneMesh.addHandle(center, Vector2.add(Vector2.add(center, Vector2.scale(Vector2.normalize(eyesCheek), cheekChinDistance*0.2f)), Vector2.scale(eyeVector, 0.05f)), eyesCheekDistance * 0.38f);

        sceneMesh.setMode(2);

        center = Vector2.add(Vector2.add(Vector2.add(Vector2.add(rightEye, Vector2.scale(eyesCheek, 0.6f)), Vector2.scale(eyeVector, rightEyeJawDistance)), Vector2.scale(eyeVector, rightEyeMouthDistance)), Vector2.scale(eyesCheek, 0.09f));
        sceneMesh.addAnchor(rightEye, distance * 0.4f);
        sceneMesh.closeGroup();

        // Cheek Region
        sceneMesh.setMode(1);
        sceneMesh.setWeight(1.f);

        // Ten pairs of handles run along the eye direction, starting distance/2 before the cheek
        // point in steps of distance/12. With distance 120 the offsets run -60, -50, ..., +30. The
        // first of each pair sits 0.2 of eyesCheek back toward the eye midpoint and the second 0.4
        // further on, so 0.2 past the cheek. Their targets point in opposite directions along
        // eyesCheek.
        for (int i = 0; i < 10; i++) {
            center = Vector2.add(Vector2.add(Vector2.add(cheek, Vector2.scale(Vector2.normalize(eyeVector), -distance / 2)), Vector2.scale(Vector2.normalize(eyeVector), ((distance / 12) * i))), Vector2.scale(eyesCheek, -0.2f));
            // Each pair's radius is 0.15 of eyesCheekDistance. Targets move 2.5 percent and 4
            // percent of eyesCheek.
            sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.025f)), eyesCheekDistance * 0.15f);
            center = Vector2.add(center, Vector2.scale(eyesCheek, 0.4f));
            sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, -0.04f)), eyesCheekDistance * 0.15f);
        }

        // Brows
        sceneMesh.setMode(1);
        sceneMesh.setWeight(1.f);

        // Brow handles sit 0.3 of the eye vector outward from each eye and 0.1 of eyesCheek away
        // from the cheek. They pull 4 percent of eyesCheek toward it within 0.24 of
        // eyesCheekDistance.
        center = Vector2.add(Vector2.add(leftEye, Vector2.scale(eyeVector, -0.3f)), Vector2.scale(eyesCheek, -0.1f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.04f)), eyesCheekDistance * 0.24f);
        center = Vector2.add(Vector2.add(rightEye, Vector2.scale(eyeVector, 0.3f)), Vector2.scale(eyesCheek, -0.1f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.04f)), eyesCheekDistance * 0.24f);


        // JawLine
        center = Vector2.add(Vector2.add(leftEye, Vector2.scale(eyesCheek, -0.3f)), Vector2.scale(eyeVector, -0.42f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.06f)), eyesCheekDistance * 0.30f);
        center = Vector2.add(Vector2.add(rightEye, Vector2.scale(eyesCheek, -0.3f)), Vector2.scale(eyeVector, 0.42f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.06f)), eyesCheekDistance * 0.30f);

        // Target equals center here, so this handle adds no displacement of its own around its
        // point.
        center = Vector2.add(Vector2.add(leftEye, Vector2.scale(eyesCheek, -0.15f)), Vector2.scale(eyeVector, 0.0f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.0f)), eyesCheekDistance * 0.15f);
        center = Vector2.add(Vector2.add(rightEye, Vector2.scale(eyesCheek, -0.15f)), Vector2.scale(eyeVector, 0.0f));
        sceneMesh.addHandle(center, Vector2.add(center, Vector2.scale(eyesCheek, 0.0f)), eyesCheekDistance * 0.15f);

    }

    /**
     * Pivot fractions for drawTextureLayer: the texture point at (x * width, y * height) lands on
     * the translated origin. Values outside 0..1 put the whole texture on one side of it.
     */
    private static final Vector2 leftEyeOffset = Vector2.of(0.57f, 0.09f);
    private static final Vector2 rightEyeOffset = Vector2.of(0.42f, 0.08f);

    /**
     * y 1.33 gives a top of -1.33h and a bottom of -0.33h, so the forehead texture lies entirely
     * above the eye midpoint.
     */
    private static final Vector2 foreheadOffset = Vector2.of(0.52f, 1.33f);
    private static final Vector2 browOffset = Vector2.of(0.55f, 1.35f);

    /**
     * x 1.21 makes the texture span -1.21w to -0.21w, left of the cheek point. The right cheek's
     * -0.23 makes it span 0.23w to 1.23w, right of it.
     */
    private static final Vector2 leftCheekOffset = Vector2.of(1.21f, 0.71f);
    private static final Vector2 rightCheekOffset = Vector2.of(-0.23f, 0.7f);
    private static final Vector2 mouthOffset = Vector2.of(0.51f, 0.56f);


    /**
     * Region codes for drawFeature. Any other value, CENTER included, uses leftWarp as source and
     * rightWarp as destination with separate levels.
     */
    private static int LEFT_EYE = 1;
    private static int RIGHT_EYE = 2;
    private static int CENTER = 3;


    private static final Vector2 textureOffset = Vector2.of(0.5f, 0.42f);

    /**
     * Set by buildSceneMesh from the eye line. drawAgingDetails rotates every feature by it.
     */
    private static float faceRotation;

    /**
     * Draws seven textures onto sceneCanvas. Each one is placed with save, translate to a y-up
     * face point converted back to canvas y (height - y), rotate by faceRotation, drawFeature,
     * then restore so later layers start from an untransformed canvas. The final adjust pass
     * recycles sceneBackBitmap, so callers must use the returned bitmap.
     */
    public static Bitmap drawAgingDetails(Context context, int width, int height, Canvas sceneCanvas, Bitmap sceneBackBitmap) {

        Bitmap featureBitmap;

        // draw texture
        Vector2 p = Vector2.midpoint(rightEye, leftEye);

        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_1_dark);

        sceneCanvas.save();
        sceneCanvas.translate(p.x, sceneCanvas.getHeight() - p.y);
        sceneCanvas.rotate(faceRotation);
        // The last two values are selectedLeft and selectedRight. lockTop is true and lockBottom
        // false, so measured levels can only raise them.
        drawFeature(featureBitmap, CENTER, 2.5f, textureOffset, sceneCanvas, false, true, 246, 246, context);
        featureBitmap.recycle();
        sceneCanvas.restore();

        // Left Eye Region
        sceneCanvas.save();
        sceneCanvas.translate(leftEye.x, sceneCanvas.getHeight() - leftEye.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_eye_1_dark);
        drawFeature(featureBitmap, LEFT_EYE, 0.93f, leftEyeOffset, sceneCanvas, false, true, 227, 227, context);
        featureBitmap.recycle();
        sceneCanvas.restore();

        // Right Eye Region
        sceneCanvas.save();
        sceneCanvas.translate(rightEye.x, sceneCanvas.getHeight() - rightEye.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.right_eye_1_dark);
        drawFeature(featureBitmap, RIGHT_EYE, 0.93f, rightEyeOffset, sceneCanvas, false, true, 222, 222, context);
        featureBitmap.recycle();
        sceneCanvas.restore();

        // Forehead Bitmap
        sceneCanvas.save();
        sceneCanvas.translate(p.x, sceneCanvas.getHeight() - p.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.forehead_1_dark);
        drawFeature(featureBitmap, CENTER, 1.85f, foreheadOffset, sceneCanvas, false, true, 247, 248, context);
        featureBitmap.recycle();
        sceneCanvas.restore();


        // Brow FurrowBitmap
        sceneCanvas.save();
        sceneCanvas.translate(p.x, sceneCanvas.getHeight() - p.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.brow_furrow_1_dark);
        drawFeature(featureBitmap, CENTER, 0.28f, browOffset, sceneCanvas, false, true, 231, 231, context);
        featureBitmap.recycle();
        sceneCanvas.restore();


        // Left Cheek Bitmap
        sceneCanvas.save();
        sceneCanvas.translate(cheek.x, sceneCanvas.getHeight() - cheek.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.left_cheek_1_dark);
        // The left cheek reuses the LEFT_EYE code, so it takes its color and level from the left
        // eye regions.
        drawFeature(featureBitmap, LEFT_EYE, 0.68f, leftCheekOffset, sceneCanvas, false, true, 233, 233, context);
        featureBitmap.recycle();
        sceneCanvas.restore();


        // Right Cheek Bitmap
        sceneCanvas.save();
        sceneCanvas.translate(cheek.x, sceneCanvas.getHeight() - cheek.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.right_cheek_1_dark);
        drawFeature(featureBitmap, RIGHT_EYE, 0.67f, rightCheekOffset, sceneCanvas, false, true, 230, 230, context);
        featureBitmap.recycle();
        sceneCanvas.restore();


        // Center Mouth Bitmap
        sceneCanvas.save();
        sceneCanvas.translate(cheek.x, sceneCanvas.getHeight() - cheek.y);
        sceneCanvas.rotate(faceRotation);
        featureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mouth_1_dark);
        drawFeature(featureBitmap, CENTER, 1.35f, mouthOffset, sceneCanvas, false, true, 248, 246, context);
        featureBitmap.recycle();
        sceneCanvas.restore();

        // The caller's bitmap is recycled right after wrapping, so from here on only the warper's
        // bitmap is used.
        BitmapWarper warper = new BitmapWarper(sceneBackBitmap);
        sceneBackBitmap.recycle();
        warper.setOpacity(153);
        // Uses overallLevel, so the level of the whole photo computed earlier in computeRegions
        // feeds the final adjustment.
        warper.adjust(-0.1f, overallLevel);
        Bitmap result = warper.getBitmap();
        warper.release();

        return result;
    }

    private static IntRect leftEyeTopRect;
    private static IntRect leftEyeBottomRect;
    private static IntRect rightEyeTopRect;
    private static IntRect rightEyeBottomRect;

    private static IntRect leftCheekTopRect;
    private static IntRect leftCheekBottomRect;
    private static IntRect rightCheekTopRect;
    private static IntRect rightCheekBottomRect;

    private static Vector2 leftEye;
    private static Vector2 rightEye;
    private static Vector2 cheek;
    private static Vector2 chin;


    /**
     * Reads the raw face points again and flips them with the canvas height. Only distances are
     * used, so the flip does not change the size. Draws relative to the caller's translated and
     * rotated origin.
     */
    public static void drawTextureLayer(Bitmap textureBitmap, float sizeFactor, Vector2 pivotNormal, Canvas canvas, Context context) {
        Vector2 leftEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getLeftEye().x, FaceDataManager.getInstance(context).getFace().getLeftEye().y);
        Vector2 rightEye = Vector2.of(FaceDataManager.getInstance(context).getFace().getRightEye().x, FaceDataManager.getInstance(context).getFace().getRightEye().y);
        Vector2 chin = Vector2.of(FaceDataManager.getInstance(context).getFace().getChin().x, FaceDataManager.getInstance(context).getFace().getChin().y);

        leftEye = Vector2.of(leftEye.x, canvas.getHeight() - leftEye.y);
        rightEye = Vector2.of(rightEye.x, canvas.getHeight() - rightEye.y);
        chin = Vector2.of(chin.x, canvas.getHeight() - chin.y);

        float eyeDistance = Vector2.distance(leftEye, rightEye);
        float chinDistance = Vector2.distance(Vector2.midpoint(rightEye, leftEye), chin);

        // Example: a 400 by 300 texture has ratio 0.75. With eyes 100 px apart, chin 150 px from
        // their midpoint and sizeFactor 2.5, it is drawn 250 px wide and (150 / 100) * 250 * 0.75
        // = 281 px tall.
        float textureRatio = (float) textureBitmap.getHeight() / textureBitmap.getWidth();

        float drawWidth = (eyeDistance * sizeFactor);
        float drawHeight = (chinDistance / eyeDistance) * (drawWidth * textureRatio);

        Paint texturePaint = new Paint();
        texturePaint.setFilterBitmap(false);
        texturePaint.setAntiAlias(true);
        // MULTIPLY multiplies source by destination, so white texture pixels leave the photo
        // unchanged and darker ones darken it.
        texturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        // Math.abs keeps the size positive if a negative sizeFactor is passed.
        ImageSize textureSize = new ImageSize((int) Math.abs(drawWidth), (int) Math.abs(drawHeight));

        canvas.drawBitmap(textureBitmap, null, new Rect((int) (-textureSize.width * pivotNormal.x), (int) (-textureSize.height * pivotNormal.y), (int) (-textureSize.width * pivotNormal.x + textureSize.width), (int) (-textureSize.height * pivotNormal.y + textureSize.height)), texturePaint);
    }

    /**
     * Recolors a feature texture from the measured warp colors and levels, recycles the input
     * bitmap, and draws the result through drawTextureLayer at the canvas's current transform.
     */
    public static void drawFeature(Bitmap featureBitmap, int region, float sizeFactor, Vector2 pivotNormal, Canvas canvas, boolean lockBottom, boolean lockTop, int selectedLeft, int selectedRight, Context context) {

        BitmapWarper warper = new BitmapWarper(featureBitmap);

        int offsetChaseFactor = 190;

        // Shifts by the measured level around 190. selectedLeft 227 with leftLevel 200 gives 237;
        // with leftLevel 150 it gives 187. lockTop keeps the result at or above selected and
        // lockBottom at or below; setting both pins it to selected.
        int adjustedLeft = selectedLeft - offsetChaseFactor + leftLevel;
        int adjustedRight = selectedRight - offsetChaseFactor + rightLevel;

        if (lockTop) {
            if (adjustedLeft < selectedLeft)
                adjustedLeft = selectedLeft;

            if (adjustedRight < selectedRight)
                adjustedRight = selectedRight;
        }

        if (lockBottom) {
            if (adjustedLeft > selectedLeft)
                adjustedLeft = selectedLeft;

            if (adjustedRight > selectedRight)
                adjustedRight = selectedRight;
        }

        WarpRegion src = leftWarp;
        WarpRegion dst = rightWarp;

        // For a single-side region both ends use the same side's warp and level. LEFT_EYE copies
        // the left level into the right, RIGHT_EYE the right into the left.
        if (region == LEFT_EYE) {
            src = leftWarp;
            dst = leftWarp;
            adjustedRight = adjustedLeft;
        } else if (region == RIGHT_EYE) {
            src = rightWarp;
            dst = rightWarp;
            adjustedLeft = adjustedRight;
        }

        // Targets get the unadjusted selected values, while warp below gets the level-adjusted
        // ones.
        warper.useTarget = true;
        warper.targetLeft = selectedLeft;
        warper.targetRight = selectedRight;

        warper.warp(src, dst, warpStrength, adjustedLeft, adjustedRight);

        Bitmap textureBitmap = warper.getBitmap();
        warper.release();
        featureBitmap.recycle();

        drawTextureLayer(textureBitmap, sizeFactor, pivotNormal, canvas, context);
    }

    /**
     * Calls computeRegions first, which the warp fields below depend on. counterView must already
     * be set, as renderAgedPhoto does, or setAnimationStage throws a NullPointerException. Unlike
     * buildSceneMesh, the mask gets raw y-down face points.
     */
    public static Bitmap applyAgingLayers(Context context, int width, int height, Bitmap sceneBitmap) {

        // Must run first: it refreshes leftWarp, rightWarp, the levels and isOutOfRange from this
        // bitmap before they are copied into the mask.
        computeRegions(context, width, height, sceneBitmap);

        CloudMask cloudMask = new CloudMask();

        cloudMask.sourceImage = sceneBitmap;

        cloudMask.leftPoint = Vector2.of(FaceDataManager.getInstance(context).getFace().getLeftEye().x, FaceDataManager.getInstance(context).getFace().getLeftEye().y);
        cloudMask.rightPoint = Vector2.of(FaceDataManager.getInstance(context).getFace().getRightEye().x, FaceDataManager.getInstance(context).getFace().getRightEye().y);
        // The forehead point is passed without copying into a new Vector2, unlike the other three
        // points.
        cloudMask.anchorPoint = FaceDataManager.getInstance(context).getFace().getForehead();
        cloudMask.tipPoint = Vector2.of(FaceDataManager.getInstance(context).getFace().getChin().x, FaceDataManager.getInstance(context).getFace().getChin().y);

        cloudMask.leftWarp = leftWarp;
        cloudMask.rightWarp = rightWarp;

        // Set when computeRegions fell back to the bottom regions.
        cloudMask.mirrored = isOutOfRange;

        Bitmap cloudMaskBitmap = cloudMask.buildMask(context);
        Bitmap closedMaskBitmap = cloudMask.buildClosedMask(context);

        counterView.setAnimationStage(3);

        // The blender gets both masks and the counter view, and returns a new bitmap. The masks
        // can be recycled after this call, while sceneBitmap stays in use.
        Bitmap yearsBitmap = new LayerBlender().blend(sceneBitmap, cloudMaskBitmap, closedMaskBitmap, context, counterView);

        cloudMaskBitmap.recycle();
        closedMaskBitmap.recycle();
        System.gc();

        return yearsBitmap;
    }

    /**
     * Both images share one timestamp, so a render and its original differ only by the _r and _o
     * suffix. A read or write failure skips the remaining steps, so the state and last render id
     * are stored only after all four files are written. Returns whether they were.
     */
    public static boolean saveOutputImages(Context context, int width, int height, Bitmap renderedBitmap) {
        try {
            // A single timestamp names all four files.
            long currentTime = System.currentTimeMillis();
            StorageUtils.saveBitmap(renderedBitmap, StoragePaths.outputDir, currentTime + "_r.jpg", Bitmap.CompressFormat.JPEG, 70);

            // Thumbnails are a third of the width with the aspect ratio kept. Multiplying before
            // dividing keeps precision: 900 by 1200 gives 300 by 300 * 1200 / 900 = 400.
            Bitmap thumbsBitmap = BitmapUtils.scaleBitmap(renderedBitmap, width/3, (width/3)*height /width);
            StorageUtils.saveBitmap(thumbsBitmap, StoragePaths.thumbnailDir, currentTime + "_r.jpg", Bitmap.CompressFormat.JPEG, 50);
            thumbsBitmap.recycle();

            // Reloads start.png from disk for the _o copies, because the render pass worked on its
            // own loaded copy.
            Bitmap originalBitmap = StorageUtils.loadBitmap(StoragePaths.workingDir + "start.png");
            StorageUtils.saveBitmap(originalBitmap, StoragePaths.outputDir, currentTime + "_o.jpg", Bitmap.CompressFormat.JPEG, 70);

            Bitmap thumbsOriginalBitmap = BitmapUtils.scaleBitmap(originalBitmap, width/3, (width/3)*height /width);
            StorageUtils.saveBitmap(thumbsOriginalBitmap, StoragePaths.thumbnailDir, currentTime + "_o.jpg", Bitmap.CompressFormat.JPEG, 50);
            thumbsOriginalBitmap.recycle();

            // Reached only after all four saves succeed.
            PreferencesStore.getInstance(context).setState("rendered");
            PreferencesStore.getInstance(context).setLastRenderId(String.valueOf(currentTime));
            return true;
        } catch (ExternalStorageWriterException ignored) {
            return false;
        } catch (ExternalStorageReaderException ignored) {
            return false;
        }
    }

}
