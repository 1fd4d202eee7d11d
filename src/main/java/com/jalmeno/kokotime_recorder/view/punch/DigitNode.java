/*
 * Draws one glyph of the clock: a digit bitmap for 0 through 9, or a slash for -1 and any other
 * value. The eleven bitmaps are static, decoded on the first attach of any instance and shared by
 * every later one; before that they are null and draw shows nothing. draw concatenates the node's
 * matrix onto the canvas and draws the chosen bitmap at the local origin, nudged by small
 * per-glyph offsets.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class DigitNode extends Node {
    /**
     * Static, so all DigitNodes share one decoded copy of each glyph.
     */
    private static Bitmap digit0;
    private static Bitmap digit1;
    private static Bitmap digit2;
    private static Bitmap digit3;
    private static Bitmap digit4;
    private static Bitmap digit5;
    private static Bitmap digit6;
    private static Bitmap digit7;
    private static Bitmap digit8;
    private static Bitmap digit9;
    private static Bitmap slash;

    /**
     * Written directly by ClockNode before each draw; any value outside 0 to 9 also falls to the
     * slash.
     */
    public int digit = -1;  // -1 = slash

    /**
     * Per-instance paint; bitmap filtering is switched on in attach.
     */
    private Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The matrix combines x, y and the parent's matrix, so concatenating it moves the canvas
        // origin to this node's position.
        applyMatrix();
        canvas.concat(matrix);

        Bitmap drawable;
        // Offsets in the node's local space, used only for glyphs whose artwork sits off the
        // shared alignment.
        float deltaX = 0f, deltaY = 0f;
        switch (digit) {
            case 0: {
                drawable = digit0;
                break;
            }
            case 1: {
                // '1' is drawn 2 pixels to the left
                deltaX = -2f;
                drawable = digit1;
                break;
            }
            case 2: {
                drawable = digit2;
                break;
            }
            case 3: {
                drawable = digit3;
                break;
            }
            case 4: {
                drawable = digit4;
                break;
            }
            case 5: {
                // '5' is drawn 1 pixel lower
                deltaY = 1f;
                drawable = digit5;
                break;
            }
            case 6: {
                drawable = digit6;
                break;
            }
            case 7: {
                drawable = digit7;
                break;
            }
            case 8: {
                drawable = digit8;
                break;
            }
            case 9: {
                drawable = digit9;
                break;
            }
            case -1: {
                drawable = slash;
                break;
            }
            default: {
                drawable = slash;
                break;
            }
        }

        // Null when no attach has run or decoding failed; nothing is drawn then.
        if (drawable != null) {
            canvas.drawBitmap(drawable, deltaX, deltaY, paint);
        }
    }

    @Override
    public void attach(ViewContext context) {
        super.attach(context);
        // Each null check means only the first attach decodes; later instances reuse the bitmaps
        // without touching resources.
        if (digit0 == null) {
            digit0 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_0);
        }
        if (digit1 == null) {
            digit1 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_1);
        }
        if (digit2 == null) {
            digit2 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_2);
        }
        if (digit3 == null) {
            digit3 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_3);
        }
        if (digit4 == null) {
            digit4 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_4);
        }
        if (digit5 == null) {
            digit5 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_5);
        }
        if (digit6 == null) {
            digit6 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_6);
        }
        if (digit7 == null) {
            digit7 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_7);
        }
        if (digit8 == null) {
            digit8 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_8);
        }
        if (digit9 == null) {
            digit9 = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_9);
        }
        if (slash == null) {
            slash = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_num_slash);
        }
        // Filtering smooths the glyphs when the composed matrix scales them.
        paint.setFilterBitmap(true);
    }
}
