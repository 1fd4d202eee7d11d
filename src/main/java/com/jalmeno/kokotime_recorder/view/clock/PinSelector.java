package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;

/**
 * Row of up to six punch buttons, centred on the 1280-wide design grid in a 159-high band. Slots
 * after the last labelled one are left out and unlabelled slots between draw nothing. value is
 * the selected slot or -1; a press on a labelled slot selects it and tells the listener.
 */
public class PinSelector extends GroupNode {
    private static final float SLOT_WIDTH = 180, SLOT_HEIGHT = 110, GAP = 20, TOP = 25;

    public int value = -1;
    private final String[] labels = new String[6];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private NodeListener listener = null;

    public void setValue(int index) {
        value = index;
    }

    public void setLabel(int index, String label) {
        labels[index] = label;
    }

    public void setListener(NodeListener listener) {
        this.listener = listener;
    }

    private boolean hasLabel(int index) {
        return labels[index] != null && labels[index].length() > 0;
    }

    private int slotCount() {
        int count = labels.length;
        while (count > 0 && !hasLabel(count - 1)) {
            count--;
        }
        return count;
    }

    private float slotLeft(int index, int count) {
        return (1280 - (count * SLOT_WIDTH + (count - 1) * GAP)) / 2 + index * (SLOT_WIDTH + GAP);
    }

    @Override
    public void draw(Canvas canvas) {
        applyMatrix();
        canvas.concat(matrix);
        int count = slotCount();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(3);
        for (int i = 0; i < count; i++) {
            if (!hasLabel(i)) {
                continue;
            }
            boolean selected = (i == value);
            float left = slotLeft(i, count);
            rect.set(left, TOP, left + SLOT_WIDTH, TOP + SLOT_HEIGHT);
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(selected ? 0xFF1F7BB6 : 0xFF999999);
            canvas.drawRoundRect(rect, 12, 12, paint);
            // Long labels shrink to fit the slot with a 10 unit margin each side.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selected ? 0xFFFFFFFF : 0xFF999999);
            paint.setTextSize(36);
            float width = paint.measureText(labels[i]);
            if (width > SLOT_WIDTH - 20) {
                paint.setTextSize(36 * (SLOT_WIDTH - 20) / width);
            }
            canvas.drawText(labels[i], rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        super.onTouch(ev);
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        // Back to design units through the screen position and scale of the last draw.
        float x = (ev.getX() - screenX) / matrixScaleX;
        float y = (ev.getY() - screenY) / matrixScaleY;
        int count = slotCount();
        for (int i = 0; i < count; i++) {
            float left = slotLeft(i, count);
            if (hasLabel(i) && left <= x && x <= left + SLOT_WIDTH && TOP <= y && y <= TOP + SLOT_HEIGHT) {
                value = i;
                if (listener != null) {
                    listener.onSelected(this);
                }
                return;
            }
        }
    }
}
