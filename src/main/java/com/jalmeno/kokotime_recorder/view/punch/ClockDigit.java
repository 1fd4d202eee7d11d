/*
 * Draws one digit glyph bitmap picked by digitValue, and any value outside 0 to 9 draws the colon
 * bitmap instead. The eleven bitmaps are static, decoded on the first attach and shared by every
 * instance. draw applies the node's matrix before drawing the glyph at a small per-digit offset.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class ClockDigit extends Node {
    /**
     * Static fields outlive any one node, so every ClockDigit after the first reuses the bitmaps
     * decoded from the first ViewContext's resources.
     */
    private static Bitmap digit0Image;
    private static Bitmap digit1Image;
    private static Bitmap digit2Image;
    private static Bitmap digit3Image;
    private static Bitmap digit4Image;
    private static Bitmap digit5Image;
    private static Bitmap digit6Image;
    private static Bitmap digit7Image;
    private static Bitmap digit8Image;
    private static Bitmap digit9Image;
    private static Bitmap colonImage;
    private Paint paint;
    /**
     * Glyph selector: 0 to 9 pick a digit bitmap and every other value picks the colon.
     * ClockDisplay leaves its colon node at the default and sets the others each frame.
     */
    public int digitValue;

    public ClockDigit() {
        // -1 is outside 0 to 9, so a new node draws the colon until a digit is assigned.
        digitValue = -1;
        paint = new Paint();
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        applyMatrix();
        canvas.concat(matrix);
        Bitmap bitmap;
        // Per-glyph offset, 0 unless a case below changes it.
        float left = 0;
        float top = 0;
        switch (digitValue) {
            case 0:
                bitmap = digit0Image;
                break;
            case 1:
                bitmap = digit1Image;
                // The 1 glyph is drawn 2 px left of the node's origin.
                left = -2;
                break;
            case 2:
                bitmap = digit2Image;
                break;
            case 3:
                bitmap = digit3Image;
                break;
            case 4:
                bitmap = digit4Image;
                break;
            case 5:
                bitmap = digit5Image;
                // The 5 glyph is drawn 1 px lower than the others.
                top = 1;
                break;
            case 6:
                bitmap = digit6Image;
                break;
            case 7:
                bitmap = digit7Image;
                break;
            case 8:
                bitmap = digit8Image;
                break;
            case 9:
                bitmap = digit9Image;
                break;
            // Negative values and values of 10 or more all land here and show the colon.
            default:
                bitmap = colonImage;
                break;
        }
        // Null when draw runs before attach or when a decode failed, and then the glyph is
        // skipped.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, left, top, paint);
        }

    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        // Each bitmap is decoded only while its field is still null, so later attaches do no
        // decoding and a failed decode is tried again.
        if (digit0Image == null)
            digit0Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_0);
        if (digit1Image == null)
            digit1Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_1);
        if (digit2Image == null)
            digit2Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_2);
        if (digit3Image == null)
            digit3Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_3);
        if (digit4Image == null)
            digit4Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_4);
        if (digit5Image == null)
            digit5Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_5);
        if (digit6Image == null)
            digit6Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_6);
        if (digit7Image == null)
            digit7Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_7);
        if (digit8Image == null)
            digit8Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_8);
        if (digit9Image == null)
            digit9Image = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_9);
        if (colonImage == null)
            colonImage = BitmapFactory.decodeResource(vc.resources,
                    R.drawable.main_punch_dialog_clock_num_colon);

        // Filtering smooths the glyph when the matrix scales it.
        paint.setFilterBitmap(true);

    }
}
