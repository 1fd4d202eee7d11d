/*
 * Draws one digit glyph as a bitmap inside the scene graph. The first time any instance attaches,
 * attach decodes the eleven images into static fields, so every instance shares one decoded copy.
 * draw picks the image for digitValue and draws it under the node's own transform. A value outside
 * 0 to 9 shows the slash image, so a fresh instance with the default -1 shows a slash until a
 * digit is assigned.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class DigitView2 extends Node {

    /**
     * Static, so all instances share these images. Each stays null until the first attach decodes
     * it, and draw skips drawing while the chosen image is null.
     */
    private static Bitmap digit6Bitmap;
    private static Bitmap digit7Bitmap;
    private static Bitmap digit8Bitmap;
    private static Bitmap digit9Bitmap;
    private static Bitmap slashBitmap;
    private static Bitmap digit0Bitmap;
    private static Bitmap digit1Bitmap;
    private static Bitmap digit2Bitmap;
    private static Bitmap digit3Bitmap;
    private static Bitmap digit4Bitmap;
    private static Bitmap digit5Bitmap;

    /**
     * Any value other than 0 to 9, including this default, selects the slash image in draw.
     */
    public int digitValue = -1;
    /**
     * Per instance; attach turns on bitmap filtering so that scaled glyphs are smoothed.
     */
    private Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The node's transform goes onto the canvas first, so the glyph is drawn at 0,0 in node
        // space (plus the small nudges below) and lands at the node's x, y and scale.
        applyMatrix();

        canvas.concat(matrix);
        Bitmap digitBitmap = null;

        // Per-glyph nudges in node units: the 1 shifts 2 left and the 5 shifts 1 down, which keeps
        // them in line with the other digits.
        float fixX = 0;
        float fixY = 0;
        switch (digitValue) {
            case 0:
                digitBitmap = digit0Bitmap;
                break;
            case 1:
                digitBitmap = digit1Bitmap;
                fixX = -2;
                break;
            case 2:
                digitBitmap = digit2Bitmap;
                break;
            case 3:
                digitBitmap = digit3Bitmap;
                break;
            case 4:
                digitBitmap = digit4Bitmap;
                break;
            case 5:
                digitBitmap = digit5Bitmap;
                fixY = 1;
                break;
            case 6:
                digitBitmap = digit6Bitmap;
                break;
            case 7:
                digitBitmap = digit7Bitmap;
                break;
            case 8:
                digitBitmap = digit8Bitmap;
                break;
            case 9:
                digitBitmap = digit9Bitmap;
                break;
            default:
                digitBitmap = slashBitmap;
                break;
        }
        if (digitBitmap != null) {
            canvas.drawBitmap(digitBitmap, fixX, fixY, paint);
        }
    }

    @Override
    public void attach(final ViewContext context) {
        super.attach(context);

        // Each image is decoded only while its field is null. Repeated attaches and further
        // instances reuse the first decode, which uses the resources of the first context.
        if (digit0Bitmap == null) digit0Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_0);
        if (digit1Bitmap == null) digit1Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_1);
        if (digit2Bitmap == null) digit2Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_2);
        if (digit3Bitmap == null) digit3Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_3);
        if (digit4Bitmap == null) digit4Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_4);
        if (digit5Bitmap == null) digit5Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_5);
        if (digit6Bitmap == null) digit6Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_6);
        if (digit7Bitmap == null) digit7Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_7);
        if (digit8Bitmap == null) digit8Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_8);
        if (digit9Bitmap == null) digit9Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_num_9);
        if (slashBitmap == null) slashBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_middle_slash);
        paint.setFilterBitmap(true);
    }

}
