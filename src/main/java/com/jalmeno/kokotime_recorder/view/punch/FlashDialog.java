/*
 * Shows a scene graph inside an AlertDialog by hosting it in a FlashMockSurfaceView sized to a
 * fixed width and height. show builds and displays the dialog, clears the backgrounds above the
 * surface, applies the size, wires the optional click listener and attaches the group. Cancelling
 * the dialog destroys the surface view. A listener set after show is not applied, and getDialog
 * returns null until show has run.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.jalmeno.kokotime_recorder.view.FlashMockSurfaceView;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;

public class FlashDialog {
    private Dialog dialog = null;
    private final Activity activity;
    private final GroupNode group;
    private final float width;
    private final float height;

    private View.OnClickListener clickListener = null;

    public FlashDialog(Activity activity, GroupNode group, float width, float height) {
        this.activity = activity;
        this.group = group;
        this.width = width;
        this.height = height;
    }

    /**
     * Walks up one ViewGroup at a time, turning each existing background transparent; it stops at
     * null or at the first parent that is not a ViewGroup.
     */
    private static final void clearBackground(ViewParent parent) {
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            if (group.getBackground() != null) {
                group.setBackgroundColor(Color.TRANSPARENT);
            }
            clearBackground(group.getParent());
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public Dialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final FlashMockSurfaceView surfaceView = new FlashMockSurfaceView(activity);
        // Places the surface above the dialog's window, so the scene is drawn over the window
        // rather than behind it.
        surfaceView.setZOrderOnTop(true);

        builder.setView(surfaceView);
        builder.setCancelable(true);

        final Dialog dialog = builder.create();
        dialog.show();

        // Runs after show, because the surface only has parents once the dialog's window has been
        // built.
        clearBackground(surfaceView.getParent());

        // Layout params exist only after the view has been added, which show has done; the float
        // sizes are truncated, so 300.7 becomes 300.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = (int) width;
        params.height = (int) height;
        surfaceView.setLayoutParams(params);

        if (clickListener != null) {
            surfaceView.setOnClickListener(clickListener);
        }
        surfaceView.attach(activity, group);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                surfaceView.destroy();
            }
        });

        this.dialog = dialog;
        return dialog;
    }
}
