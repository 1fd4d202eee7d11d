package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

/**
 * 400 x 33 bar centred on x. While barNode.active is set it fills over each minute, the time to
 * the next PIN and QR code. A press on it tells the listener.
 */
public class TimerBar extends GroupNode {
    public final BarNode barNode = new BarNode();
    private NodeListener listener = null;

    public static class BarNode extends Node {
        public boolean active = false;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            applyMatrix();
            canvas.concat(matrix);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(0xFF999999);
            canvas.drawRect(-200, 0, 200, 33, paint);
            if (active) {
                float progress = (System.currentTimeMillis() % 60000L) / 60000f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF1F7BB6);
                canvas.drawRect(-200, 0, -200 + 400 * progress, 33, paint);
            }
        }
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);
        addChild(barNode);
    }

    public void setListener(NodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN && listener != null
                && Math.abs(ev.getX() - screenX) <= 200 * matrixScaleX
                && screenY <= ev.getY() && ev.getY() <= screenY + 33 * matrixScaleY) {
            listener.onSelected(this);
        }
    }
}
