/*
 * A tappable icon that swaps between a normal and a pressed bitmap node and reports a completed
 * tap to its listener. attach must run before touches arrive, since onTouch reads the icon size.
 * Both nodes are decoded from the same info icon resource.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class InfoButton extends GroupNode {
	private NodeListener listener = null;
	private BitmapNode normalIcon;
	private BitmapNode overIcon;

	@Override
	public void onTouch(MotionEvent event) {
		super.onTouch(event);

		final float iconWidth = normalIcon.bitmap.getWidth() * matrixScaleX;
		final float iconHeight = normalIcon.bitmap.getHeight() * matrixScaleY;

		// The hit area is the scaled icon widened by 30 px on every side; with screenX 100 and a
		// 40 px icon at scale 1, x from 70 to 170 counts.
		if (screenX - 30 <= event.getX() && screenX + 30 + iconWidth >= event.getX()) {
			if (screenY - 30 <= event.getY() && screenY + iconHeight + 30 >= event.getY()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (normalIcon.visible) {
						normalIcon.visible = false;
						overIcon.visible = true;
					}
				}
				// Fires only if a press began inside; a release without a prior down leaves the
				// normal icon shown and does nothing.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!normalIcon.visible) {
						normalIcon.visible = true;
						overIcon.visible = false;

						if (listener != null) {
							listener.onSelected(this);
						}
					}
				}
				return;
			}
		}
		// A touch outside clears the pressed state, so dragging off the icon cancels the tap.
		if (!normalIcon.visible) {
			normalIcon.visible = true;
			overIcon.visible = false;
		}
	}

	@Override
	public void attach(ViewContext viewContext) {
		super.attach(viewContext);
		normalIcon = new BitmapNode(BitmapFactory.decodeResource(viewContext.resources, R.drawable.info_icon));
		addChild(normalIcon);
		overIcon = new BitmapNode(BitmapFactory.decodeResource(viewContext.resources, R.drawable.info_icon));
		addChild(overIcon);
		overIcon.visible = false;
	}

	public void setListener(NodeListener listener) {
		this.listener = listener;
	}

}
