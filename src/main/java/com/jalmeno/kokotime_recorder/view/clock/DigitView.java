/*
 * Draws one clock glyph: the bitmap for the digit held in value, or the colon bitmap for any value
 * outside 0 to 9. The eleven bitmaps are static. The first attach of any instance decodes them,
 * and every DigitView then shares them, so later attaches reuse them even with another
 * ViewContext. Each draw applies this node's transform to the canvas, picks the bitmap and its
 * small vertical correction, and draws it at the node origin.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.Node;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class DigitView extends Node {
	/**
	 * Written from outside before each draw; -1 and any other value outside 0 to 9 select the
	 * colon.
	 */
	public int value = -1;

	private static Bitmap digit0;
	private static Bitmap digit1;
	private static Bitmap digit2;
	private static Bitmap digit3;
	private static Bitmap digit4;
	private static Bitmap digit5;
	private static Bitmap digit6;
	private static Bitmap digit7;
	private static Bitmap digit8;
	private static Bitmap digit9;
	private static Bitmap colonBitmap;

	private Paint paint = new Paint();

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Brings this node's transform onto the canvas, so the bitmap below can be drawn at the
		// local origin.
		applyMatrix();
		canvas.concat(matrix);
		Bitmap _drawable = null;
		// vertical offset correcting the digit bitmaps
		float delta = 0;

		switch (value) {
		case 0:
			_drawable = digit0;
			delta = 0;
			break;
		case 1:
			_drawable = digit1;
			delta = -1f;
			break;
		case 2:
			_drawable = digit2;
			// A 2 is drawn 2 pixels higher than a 0, while a 5 is drawn 1 pixel lower.
			delta = -2f;
			break;
		case 3:
			_drawable = digit3;
			delta = 0;
			break;
		case 4:
			_drawable = digit4;
			delta = 0f;
			break;
		case 5:
			_drawable = digit5;
			delta = 1f;
			break;
		case 6:
			_drawable = digit6;
			delta = 0f;
			break;
		case 7:
			_drawable = digit7;
			delta = 0f;
			break;
		case 8:
			_drawable = digit8;
			delta = 0f;
			break;
		case 9:
			_drawable = digit9;
			delta = 0f;
			break;
		default:
			_drawable = colonBitmap;
			delta = 0f;
			break;
		}

		// The bitmaps stay null until some instance has been attached, and then nothing is drawn.
		if (_drawable != null) {
			canvas.drawBitmap(_drawable, 0 , delta, paint);
		}
	}

	@Override
	public void attach(ViewContext viewContext) {
		super.attach(viewContext);
		if (digit0 == null) {
			digit0 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_0);
		}
		if (digit1 == null) {
			digit1 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_1);
		}
		if (digit2 == null) {
			digit2 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_2);
		}
		if (digit3 == null) {
			digit3 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_3);
		}
		if (digit4 == null) {
			digit4 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_4);
		}
		if (digit5 == null) {
			digit5 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_5);
		}
		if (digit6 == null) {
			digit6 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_6);
		}
		if (digit7 == null) {
			digit7 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_7);
		}
		if (digit8 == null) {
			digit8 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_8);
		}
		if (digit9 == null) {
			digit9 = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_9);
		}
		if (colonBitmap == null) {
			colonBitmap = BitmapFactory.decodeResource(viewContext.resources, R.drawable.main_clock_num_colon);
		}

		// Smooths the bitmaps when the node transform scales them.
		paint.setFilterBitmap(true);
	}
}
