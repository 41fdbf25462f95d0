/*
 * Draws a fixed synthetic portrait and gives its face points, so tests can check results at known
 * pixels. brightness is the shared measure the tests use for how light a pixel is.
 */
package com.evvovo.liraclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evvovo.boothcore.utils.Face;
import com.evvovo.boothcore.utils.Vector2;

/** A made 300x400 portrait: light skin, a dark hair band above the forehead, darker eyes and mouth. */
final class Portrait {
    static final int WIDTH = 300, HEIGHT = 400;
    /** Left eye, right eye, cheek (the mouth), chin, forehead: x,y pairs in photo pixels. */
    static final float[] FACE = {115, 200, 185, 200, 150, 290, 150, 345, 150, 150};
    /**
     * (150, 90) lies inside the hair band (x 55 to 245, y 50 to 135) and above the face oval's top
     * at y = 110.
     */
    static final int HAIR_X = 150, HAIR_Y = 90;

    /**
     * The portrait is drawn in layers: background, face oval, then the hair band over the oval's
     * top from y 110 to 135, with eyes and mouth last so they stay on top. The eye ovals centre on
     * (115, 200) and (185, 200) and the mouth on (150, 290), matching FACE.
     */
    static Bitmap draw(boolean withHair) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(225, 235, 245));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 190, 165));
        canvas.drawOval(new RectF(65, 110, 235, 350), paint);
        if (withHair) {
            paint.setColor(Color.rgb(50, 35, 25));
            canvas.drawRect(55, 50, 245, 135, paint);
        }
        paint.setColor(Color.rgb(60, 50, 45));
        canvas.drawOval(new RectF(103, 193, 127, 207), paint);
        canvas.drawOval(new RectF(173, 193, 197, 207), paint);
        paint.setColor(Color.rgb(150, 60, 60));
        canvas.drawOval(new RectF(125, 282, 175, 298), paint);
        return bitmap;
    }

    static Face face() {
        return new Face(Vector2.of(FACE[0], FACE[1]), Vector2.of(FACE[2], FACE[3]), Vector2.of(FACE[4], FACE[5]),
                Vector2.of(FACE[6], FACE[7]), Vector2.of(FACE[8], FACE[9]));
    }

    /**
     * Integer mean of the three channels; for example, the hair (50, 35, 25) gives 110 / 3 = 36,
     * and the skin gives 195.
     */
    static int brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }
}
