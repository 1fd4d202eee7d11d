/*
 * A menu icon that shows its pressed bitmap while a finger is down on it and reports the tap to
 * its listener on release inside. attach creates both bitmap nodes, with only the normal one
 * visible at first. It must run before any touch, because onTouch reads the normal icon's size.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.NodeListener;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class MenuButton extends GroupNode {
	private NodeListener listener = null;
	private BitmapNode normalIcon;
	private BitmapNode overIcon;

	@Override
	public void onTouch(MotionEvent event) {
		super.onTouch(event);

		final float iconWidth = normalIcon.bitmap.getWidth() * matrixScaleX;
		final float iconHeight = normalIcon.bitmap.getHeight() * matrixScaleY;

		// The hit area is the scaled icon plus 30 px on each side; at scale 2, a 40 px icon at
		// screenX 100 accepts x from 70 to 210.
		if (screenX - 30 <= event.getX() && screenX + 30 + iconWidth >= event.getX()) {
			if (screenY - 30 <= event.getY() && screenY + iconHeight + 30 >= event.getY()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (normalIcon.visible) {
						normalIcon.visible = false;
						overIcon.visible = true;
					}
				}
				// The listener fires only when the release follows a press that started inside.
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
		// Any touch outside resets to the normal icon, so sliding away cancels the pending tap.
		if (!normalIcon.visible) {
			normalIcon.visible = true;
			overIcon.visible = false;
		}
	}

	@Override
	public void attach(ViewContext viewContext) {
		super.attach(viewContext);
		normalIcon = new BitmapNode(BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_menu));
		addChild(normalIcon);
		overIcon = new BitmapNode(BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_menu_over));
		addChild(overIcon);
		overIcon.visible = false;
	}

	public void setListener(NodeListener listener) {
		this.listener = listener;
	}

}
