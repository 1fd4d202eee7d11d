/*
 * Holds child nodes and passes drawing and touch to each visible one in insertion order, so later
 * children draw on top. attach only stores the context, and addChild hands that stored context to
 * the child's attach, so children added before attach receive null.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.ArrayList;

public class GroupNode extends Node {
    public ArrayList<Node> children = new ArrayList<>();

    private ViewContext context;

    @Override
    public void draw(Canvas canvas) {
        // Refreshed first because each child's applyMatrix multiplies in parent.matrix.
        applyMatrix();
        int count = children.size();
        for (int index = 0; index < count; index ++) {
            Node child = children.get(index);
            if (child.visible) {
              try {
                  // Resetting before each child keeps one child's canvas.concat from carrying over
                  // to the next; an exception in a child is logged and the remaining children
                  // still draw.
                  canvas.setMatrix(scratchMatrix);
                  child.draw(canvas);
              }
              catch (Throwable error) {
                  AppUtil.logException(error);
              }
            }
        }
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);
        int count = children.size();
        for (int index = 0; index < count; index ++) {
            Node child = children.get(index);
            if (child.visible) {
                child.onTouch(event);
            }
        }
    }

    @Override
    public void attach(ViewContext context) {
        this.context = context;
    }

    public void addChild(Node child) {
        children.add(child);
        child.parent = this;
        child.attach(context);
    }
}
