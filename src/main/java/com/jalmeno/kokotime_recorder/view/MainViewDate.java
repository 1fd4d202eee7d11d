/*
 * Draws the date as a row of digit images with dot separators and a day-of-week icon, shifted by
 * an offset in milliseconds and centered in the view. onDraw refreshes the cached Calendar only
 * when the day changes, then calls buildDateBitmap. That method composes the row in one of three
 * orders chosen by dateFormatType and shrinks it to 70%. The image sizes measured once in
 * loadBitmaps fix the row's width and height.
 */
package com.jalmeno.kokotime_recorder.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Calendar;

public class MainViewDate extends ImageView {
	/**
	 * Kept until the day of year differs, so its time-of-day fields keep the value read when it
	 * was created.
	 */
	private Calendar calendar = null;
	private int digitWidth = 0;
	private int digitHeight = 0;
	private int dotWidth = 0;
	private int sunWidth = 0;
	/**
	 * 0 gives year.month.day, 1 gives month.day.year, and any other value gives day.month.year.
	 */
	private int dateFormatType = 0;
	/**
	 * Added to the clock in milliseconds; onDraw casts it to int, which limits it to about ±24.8
	 * days.
	 */
	private long timeOffset = 0;

	public MainViewDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBitmaps();
	}
	private Bitmap buildDateBitmap() {
		int x=0;
		// Fits eight digits, two dots and the day icon; for example digits 40 px, dots 10 px and
		// an icon 60 px give 400 px.
		Bitmap bitmap = Bitmap.createBitmap(digitWidth*8 + dotWidth*2 + sunWidth, digitHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Resources resource = getContext().getResources();
		// The canvas is exactly digitHeight tall, so y is always 0.
		float y= (canvas.getHeight()-digitHeight) / 2;
		int yyyy = calendar.get(Calendar.YEAR);
		if(0==dateFormatType) {
			// The year is split into two pairs, so 2024 draws as 20 then 24.
			drawTwoDigits(resource, yyyy/100, x, y, canvas);
			x += digitWidth * 2;
			drawTwoDigits(resource, yyyy%100, x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, calendar.get(Calendar.MONTH)+1, x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, calendar.get(Calendar.DAY_OF_MONTH), x, y, canvas);
			x += digitWidth * 2;
		} else if(1==dateFormatType) {
			drawTwoDigits(resource, calendar.get(Calendar.MONTH)+1, x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, calendar.get(Calendar.DAY_OF_MONTH), x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, yyyy/100, x, y, canvas);
			x += digitWidth * 2;
			drawTwoDigits(resource, yyyy%100, x, y, canvas);
			x += digitWidth * 2;
		} else {
			drawTwoDigits(resource, calendar.get(Calendar.DAY_OF_MONTH), x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, calendar.get(Calendar.MONTH)+1, x, y, canvas);
			x += digitWidth * 2;
			canvas.drawBitmap(BitmapFactory.decodeResource(resource,R.drawable.date_dot),x,y, null);
			x += dotWidth;
			drawTwoDigits(resource, yyyy/100, x, y, canvas);
			x += digitWidth * 2;
			drawTwoDigits(resource, yyyy%100, x, y, canvas);
			x += digitWidth * 2;
		}
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 passes 0 to 6; the space left
		// for the icon is sunWidth.
		canvas.drawBitmap(BitmapFactory.decodeResource(resource,DayIcons.dayIconRes(calendar.get(Calendar.DAY_OF_WEEK)-1)),x,y, null);

		Matrix mScaling = new Matrix();
		// With filtering on, a 400x50 row becomes 280x35.
		mScaling.postScale(0.7f,0.7f);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mScaling, true);

	}
	private void drawTwoDigits(Resources resource,int value,float x,float y,Canvas canvas) {
		// Expects 0 to 99; for example 7 draws as 0 then 7.
		int num1 = value / 10;
		int num2 = value % 10;
		canvas.drawBitmap(BitmapFactory.decodeResource(resource,DigitResources.digitResource(num1)),x,y, null);
		canvas.drawBitmap(BitmapFactory.decodeResource(resource,DigitResources.digitResource(num2)),x + digitWidth,y, null);
	}
	private void loadBitmaps() {
		Resources resource = getContext().getResources();
		// n0 gives the size of every digit, and sun gives the width of every day icon.
		digitWidth = BitmapFactory.decodeResource(resource, R.drawable.n0).getWidth();
		digitHeight = BitmapFactory.decodeResource(resource, R.drawable.n0).getHeight();
		dotWidth = BitmapFactory.decodeResource(resource, R.drawable.digital_dot).getWidth();
		sunWidth = BitmapFactory.decodeResource(resource, R.drawable.sun).getWidth();
	}
	@Override
	public void onDraw(Canvas canvas) {
		AppUtil.logDebug("MainViewDate", "onDraw");
    	canvas.drawRGB(0, 32, 66);
    	if(null == calendar) {
    		calendar = Calendar.getInstance();
			calendar.add(Calendar.MILLISECOND,(int)timeOffset);
		} else {
			Calendar nextCalendar = Calendar.getInstance();
			nextCalendar.add(Calendar.MILLISECOND,(int)timeOffset);
			// Replaced only when the day changes, so the drawn date stays stable within a day.
			if(nextCalendar.get(Calendar.DAY_OF_YEAR)!=calendar.get(Calendar.DAY_OF_YEAR)) {
				calendar = nextCalendar;
			}
		}
		Bitmap dateBitmap = buildDateBitmap();
		// Fits the date into a 1280x179 reference area; on a 640x200 canvas factorX is 0.5 and
		// factorY about 1.12, so the smaller value, 0.5, is used.
		float factorX = (float)canvas.getWidth() / (float)1280;
		float factorY = (float)canvas.getHeight() / (float)179;
		float factor;
		if(factorX > factorY) {
			factor = factorY;
		} else {
			factor = factorX;
		}
		// Centers the scaled bitmap on both axes.
		float paddingX = (canvas.getWidth()-(dateBitmap.getWidth() * factor)) / 2.f;
		float paddingY = (canvas.getHeight()-(dateBitmap.getHeight()*factor)) / 2.f;
		Rect src = new Rect(0,0,dateBitmap.getWidth(),dateBitmap.getHeight());
		Rect dst = new Rect((int)(paddingX),(int)(paddingY),
				(int)(dateBitmap.getWidth()*factor) + (int)(paddingX),(int)(dateBitmap.getHeight()*factor) + (int)(paddingY));
		canvas.drawBitmap(dateBitmap, src, dst , null);
	}
	public void setDateFormatType(int value) {
		dateFormatType = value;
	}
	public void setTimeOffset(long value) {timeOffset=value;}

}
