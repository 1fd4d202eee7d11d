/*
 * Shows the logo bitmap and notifies its listener as soon as a finger goes down on it, with no
 * pressed state.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class LogoButton extends GroupNode {

	/**
	 * Decoded at construction from AppPrefs resources rather than the ViewContext, so AppPrefs
	 * must hold resources before a LogoButton is created.
	 */
	public BitmapNode logo = new BitmapNode(BitmapFactory.decodeResource(AppPrefs.getInstance().getResources(),
			R.drawable.main_logo));
	private NodeListener listener;

	@Override
	public void onTouch(MotionEvent event) {
		super.onTouch(event);

		final float iconWidth = logo.bitmap.getWidth() * matrixScaleX;
		final float iconHeight = logo.bitmap.getHeight() * matrixScaleY;

		// The hit area is the scaled logo plus 20 px on each side; a press there with no listener
		// set is ignored.
		if (screenX - 20 <= event.getX() && screenX + iconWidth + 20 >= event.getX()) {
			if (screenY - 20 <= event.getY() && screenY + iconHeight + 20 >= event.getY()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (listener != null) {
						listener.onSelected(this);
					}
				}
			}
		}
	}

	@Override
	public void attach(ViewContext viewContext) {
		super.attach(viewContext);
		addChild(logo);
	}

	public void setListener(NodeListener listener) {
		this.listener = listener;
	}

}
