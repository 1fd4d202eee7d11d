/*
 * Holder for the view, resources, handler, activity and scale passed down through attach.
 */
package com.jalmeno.kokotime_recorder.view.scene;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

public class ViewContext {
    public View view;
    public Resources resources;
    public Handler handler;
    public Activity activity;
    public float scaleX, scaleY;
}
