/*
 * Draws one of seven weekday bitmaps, picked by dayOfWeek in Calendar numbering, 1 for Sunday to 7
 * for Saturday. The bitmaps are static, so they are decoded on the first attach and then shared by
 * every instance. draw applies the node's matrix to the canvas and draws the chosen bitmap at its
 * origin.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class WeekdayImage extends Node {
    /**
     * Static cache: once set, later attaches reuse these bitmaps, even when a different
     * ViewContext supplies the resources.
     */
    private static Bitmap sunImage;
    private static Bitmap monImage;
    private static Bitmap tueImage;
    private static Bitmap wedImage;
    private static Bitmap thuImage;
    private static Bitmap friImage;
    private static Bitmap satImage;
    private Paint paint;
    public int dayOfWeek;

    public WeekdayImage() {
        // Starts at 1, which shows the Sunday image.
        dayOfWeek = 1;
        paint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        applyMatrix();
        canvas.concat(matrix);
        Bitmap bitmap;
        switch (this.dayOfWeek) {
            case 2:
                bitmap = monImage;
                break;
            case 3:
                bitmap = tueImage;
                break;
            case 4:
                bitmap = wedImage;
                break;
            case 5:
                bitmap = thuImage;
                break;
            case 6:
                bitmap = friImage;
                break;
            case 7:
                bitmap = satImage;
                break;
            // 1 and every value outside 2 to 7 fall through to the Sunday image.
            default:
                bitmap = sunImage;
                break;
        }
        // The bitmap is null when draw runs before attach or when decoding failed, and then
        // nothing is drawn.
        if (bitmap != null)
            canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);
        // Each check decodes only a bitmap that is still missing, so a failed decode is tried
        // again on the next attach.
        if (sunImage == null)
            sunImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_sun);
        if (monImage == null)
            monImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_mon);
        if (tueImage == null)
            tueImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_tue);
        if (wedImage == null)
            wedImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_wed);
        if (thuImage == null)
            thuImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_the);
        if (friImage == null)
            friImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_fri);
        if (satImage == null)
            satImage = BitmapFactory.decodeResource(vc.resources, R.drawable.main_calender_week_sat);
        // Filtering smooths the bitmap when the node's matrix scales or rotates it.
        this.paint.setFilterBitmap(true);
    }

}
