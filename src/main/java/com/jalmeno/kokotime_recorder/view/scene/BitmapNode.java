/*
 * Draws one bitmap through the node's composed matrix and can free that bitmap through recycle. It
 * passes the matrix to drawBitmap instead of concatenating it onto the canvas.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapNode extends Node {
    public Bitmap bitmap;
    public Paint paint;

    public BitmapNode(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.paint = new Paint();
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // A null or recycled bitmap is skipped, so a draw after recycle does nothing.
        if (bitmap != null && ! bitmap.isRecycled()) {
            applyMatrix();
            bitmap.prepareToDraw();
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public void recycle() {
        try {
            if (bitmap != null && ! bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        catch (Throwable fatal) {}
    }
}
