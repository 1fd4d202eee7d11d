/*
 * Draws one line of text with its own Paint, optionally shrunk to fit maxWidth, centered
 * vertically on y and underlined. onTouch tests each event against a box built from the screen
 * position and scale cached by the last draw. It reports a release inside the box to clickListener
 * and passes every event inside the box to touchListener.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class TextNode extends Node {
    public String text = "Check On";
    public Paint paint = new Paint();
    public boolean centered = false;
    public float maxWidth = 0;
    public boolean underline = false;

    public NodeListener clickListener = null;
    public TouchListener touchListener = null;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        applyMatrix();
        canvas.concat(matrix);

        if (maxWidth > 0) {
            float width = paint.measureText(text);
            if (maxWidth < width) {
                paint.setTextSize(paint.getTextSize() * (maxWidth / width));
            }
        }

        if (! centered) {
            canvas.drawText(text, 0, 0, paint);
            if (underline) {
                canvas.drawLine(0, paint.getTextSize() + 5, paint.measureText(text), paint.getTextSize() + 5, paint);
            }
        }
        else {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Moves the baseline so the glyphs' vertical middle sits on y; with ascent -20 and
            // descent 6 the offset is 7.
            float offset = -1 * (metrics.descent + metrics.ascent) / 2;
            canvas.drawText(text, 0, offset, paint);

            if (underline) {
                float offsetX = 0;
                float offsetX2 = paint.measureText(text);
                float offsetY = offset + 10;
                if (paint.getTextAlign() == Paint.Align.CENTER) {
                    // Centered alignment spreads the text half its width each side of x, so the
                    // line runs from -w/2 to w/2.
                    offsetX = -1 * (offsetX2 / 2);
                    offsetX2 += offsetX;
                }
                canvas.drawLine(offsetX, offsetY, offsetX2, offsetY, paint);
            }
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        float textWidth = paint.measureText(text);
        float width = matrixScaleX * textWidth;
        float height = matrixScaleY * (paint.getTextSize());
        // the left edge is offset by half of the scaled text width
        float halfTextWidth = width / 2;
        // The box treats y as the baseline and spans one scaled text size above it; before any
        // draw the cached values are the initial zeros.
        if (screenX - halfTextWidth <= event.getX() && screenX - halfTextWidth + width >= event.getX() &&
                screenY - height <= event.getY() && screenY >= event.getY()) {
            // clickListener fires only on release, while touchListener below also gets down and
            // move events inside the box.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (clickListener != null) {
                    clickListener.onSelected(this);
                }
            }
            if (touchListener != null) {
                touchListener.onTouchEvent(event);
            }
        }
    }

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }
}
