/*
 * Draws one weekday image chosen by dayOfWeek, which holds a Calendar weekday constant. The seven
 * bitmaps are static, decoded on the first attach of any instance and reused by every later one.
 * draw concatenates the node's matrix onto the canvas and draws the image at the local origin; if
 * no attach has run, the bitmaps are still null and nothing is drawn.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class WeekdayNode extends Node {
    private static Bitmap sundayBitmap;
    private static Bitmap mondayBitmap;
    private static Bitmap tuesdayBitmap;
    private static Bitmap wednesdayBitmap;
    private static Bitmap thursdayBitmap;
    private static Bitmap fridayBitmap;
    private static Bitmap saturdayBitmap;

    /**
     * ClockNode overwrites this on every frame from Calendar.DAY_OF_WEEK.
     */
    public int dayOfWeek = 1;   // 1=Sun, 2=Mon, 3=Tue...

    private Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        applyMatrix();
        canvas.concat(matrix);

        Bitmap bitmap;
        // The cases are the Calendar constants themselves, so the values Calendar returns map
        // straight to images.
        switch (dayOfWeek) {
            case Calendar.MONDAY: {
                bitmap = mondayBitmap;
                break;
            }
            case Calendar.TUESDAY: {
                bitmap = tuesdayBitmap;
                break;
            }
            case Calendar.WEDNESDAY: {
                bitmap = wednesdayBitmap;
                break;
            }
            case Calendar.THURSDAY: {
                bitmap = thursdayBitmap;
                break;
            }
            case Calendar.FRIDAY: {
                bitmap = fridayBitmap;
                break;
            }
            case Calendar.SATURDAY: {
                bitmap = saturdayBitmap;
                break;
            }
            // Calendar.SUNDAY
            default: {
                // Anything not matched above, including values outside 1 to 7, shows the Sunday
                // image.
                bitmap = sundayBitmap;
                break;
            }
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    public void attach(ViewContext context) {
        super.attach(context);
        // Each bitmap is guarded on its own, so only the first attach pays for decoding.
        if (sundayBitmap == null) {
            sundayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_sun);
        }
        if (mondayBitmap == null) {
            mondayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_mon);
        }
        if (tuesdayBitmap == null) {
            tuesdayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_tue);
        }
        if (wednesdayBitmap == null) {
            wednesdayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_wed);
        }
        if (thursdayBitmap == null) {
            thursdayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_the);
        }
        if (fridayBitmap == null) {
            fridayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_fri);
        }
        if (saturdayBitmap == null) {
            saturdayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.main_punch_dialog_week_sat);
        }
        // Filtering smooths the image when the composed matrix scales it.
        paint.setFilterBitmap(true);
    }
}
