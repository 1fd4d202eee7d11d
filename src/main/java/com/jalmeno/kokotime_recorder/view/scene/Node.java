/*
 * Base of the scene graph: it holds position, size, scale, rotation and visibility, plus empty
 * draw, touch, attach and recycle hooks. applyMatrix turns these fields into matrix, composed onto
 * the parent's matrix, and caches the resulting screen offset and scale for hit testing. The
 * parent's matrix must be current before a child calls it.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public class Node {
    public Node parent = null;
    public float x = 0, y = 0;
    public float width = 0, height = 0;
    public float scaleX = 1, scaleY = 1;
    /**
     * NaN means no pivot, so scaling happens about the origin.
     */
    public float pivotX = Float.NaN, pivotY = Float.NaN;
    public float rotation = 0;
    /**
     * NaN here makes rotation turn about the center (width/2, height/2).
     */
    public float rotationPivotX = Float.NaN, rotationPivotY = Float.NaN;
    public boolean visible = true;

    // transient values, filled after matrix composition:
    public float screenX, screenY;
    public float matrixScaleX, matrixScaleY;

    public Matrix matrix = new Matrix();
    protected final static Matrix scratchMatrix = new Matrix();

    /**
     * Shared by every node and read straight after getValues fills it.
     */
    private final static float[] valuesBuffer = new float[9];

    public void draw(Canvas canvas) {}

    public void onTouch(MotionEvent event) {}

    public void attach(ViewContext context) {}

    public void recycle() {}

    protected void applyMatrix() {
        matrix.reset();

        if (rotation != 0) {
            if (Float.isNaN(rotationPivotX) || Float.isNaN(rotationPivotY)) {
                matrix.postRotate(rotation, width / 2, height / 2);
            }
            else {
                matrix.postRotate(rotation, rotationPivotX, rotationPivotY);
            }
        }
        // Divided by the scale because scaling follows; x = 100 with scaleX = 2 translates 50,
        // which the scale turns back into 100.
        matrix.postTranslate(x / scaleX, y / scaleY);
        if (Float.isNaN(pivotX) || Float.isNaN(pivotY)) {
            matrix.postScale(scaleX, scaleY);
        }
        else {
            matrix.postScale(scaleX, scaleY, pivotX, pivotY);
        }
        if (parent != null) {
            matrix.postConcat(parent.matrix);
        }
        matrix.getValues(valuesBuffer);
        screenX = valuesBuffer[Matrix.MTRANS_X];
        screenY = valuesBuffer[Matrix.MTRANS_Y];
        // With a rotation these entries include its cosine, so they equal the scale only when
        // rotation is 0.
        matrixScaleX = valuesBuffer[Matrix.MSCALE_X];
        matrixScaleY = valuesBuffer[Matrix.MSCALE_Y];
    }
}
