/*
 * Draws a text label centred in a 200 by 80 box with an underline, grey normally and blue with a
 * glow while pressed. Touches are hit-tested against that box, scaled by the node's matrix scale.
 * A touch down inside the box marks the button pressed if enabled and notifies the listener.
 * Nothing here clears pressed, so it stays true until outside code resets the public field.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class TouchButton extends Node {
    private Paint paint;
    public String label;
    private NodeListener listener;
    public boolean pressed;
    public boolean enabled;

    public TouchButton() {
        label = AppPrefs.getInstance().getStringById(R.string.card_check_touch);
        paint = new Paint();
        pressed = false;
        enabled = true;
        listener = null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!pressed) {
            paint.setColor(0xFF999999);
            // A shadow radius of 0 removes the shadow layer that the pressed state adds.
            paint.setShadowLayer(0,0,0, 0);
        } else {
            paint.setColor(0xFF1F7BB6);
            paint.setShadowLayer(5,0,0, 0xFF1F7BB6);
        }
        applyMatrix();
        canvas.concat(matrix);
        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        float textWidth = this.paint.measureText(this.label);
        // Centres the label in the 200 px width, so a 120 px wide label starts at x = 40.
        float x = (200f - textWidth) / 2f;
        canvas.drawText(this.label, x, 40f, paint);
        // Ascent is negative in Android font metrics, so with ascent -22 and descent 6 the line
        // sits at 16 + 34 = 50, below the baseline at 40.
        float lineY = (metrics.ascent + metrics.descent) * -1 + 40f - 6;
        canvas.drawLine(x, lineY, x + textWidth, lineY, paint);
    }

    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        // The hit box scales with the node, so matrixScaleX 0.5 makes it 100 px wide; the edge
        // tests below are inclusive.
        float w = 200f * matrixScaleX;
        float h = 80f * matrixScaleY;
        if (screenX <= ev.getX() && screenX + w >= ev.getX() && (screenY) <= ev.getY() && (screenY + h)>= ev.getY()) {
            // The listener fires even when the button is disabled; only the highlight is blocked.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                if (enabled)
                    pressed = true;
                if (this.listener != null)
                    this.listener.onSelected(this);
            }
        }
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);
        paint.setColor(0xFF999999);
        paint.setTextSize(24);
        paint.setAntiAlias(true);
    }

    public void setListener(NodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void recycle() {
        super.recycle();
    }
}
