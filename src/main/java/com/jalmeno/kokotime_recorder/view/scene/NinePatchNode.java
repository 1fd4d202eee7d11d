/*
 * Draws a nine-patch drawable stretched to the node's width and height. The drawable is loaded
 * once in the constructor through AppPrefs; a load or cast failure is printed and leaves it null.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.jalmeno.kokotime_recorder.util.AppPrefs;

public class NinePatchNode extends Node {
    private NinePatchDrawable drawable;

    public NinePatchNode(int drawableId) {
        try {
            drawable = (NinePatchDrawable) AppPrefs.getInstance().getResources().getDrawable(drawableId);
        }
        catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    private Rect bounds = new Rect();

    @Override
    public void draw(Canvas canvas) {
        // Rebuilt each frame so changes to width and height apply; fractions are truncated.
        bounds.set(0, 0, (int) width, (int) height);
        drawable.setBounds(bounds);
        applyMatrix();
        canvas.concat(matrix);
        drawable.draw(canvas);
    }
}
