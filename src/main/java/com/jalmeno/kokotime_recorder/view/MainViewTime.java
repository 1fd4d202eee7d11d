/*
 * Builds images for an analog and digital clock face on a SurfaceView. The constructor registers
 * the surface callback, builds a face bitmap with twelve rotated dots around a circle, and builds
 * a translucent buffer sized for a digital readout. The surface callbacks log, set the pixel
 * format, and shut down the executor when it is set; the setters keep none of their values.
 */
package com.jalmeno.kokotime_recorder.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;

public  class MainViewTime extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Square face whose side is the analog_back height.
	 */
	private Bitmap faceBitmap = null;
	private int digitWidth = 0;
	/**
	 * Three digital_work widths plus two dot widths; for example digits 50 px and dots 10 px give
	 * 170.
	 */
	private int digitalWidth = 0;
	private int dotWidth = 0;
	private Bitmap digitalBuffer = null;
	private ScheduledExecutorService executor = null;
	private Bitmap buildFace(Resources res) {
    	int backLen = BitmapFactory.decodeResource(res, R.drawable.analog_back).getHeight();

		Bitmap dotBitmap = BitmapFactory.decodeResource(res, R.drawable.analog_dot);
		Bitmap secondBitmap;
		// The center and radius inset the dots by half a dot width so they reach the edge; a 300
		// px face with 20 px dots gives center 150 and R 140.
		double X0 = backLen / 2.0;
	    double Y0 = backLen / 2.0;
	    double R = Y0 - dotBitmap.getWidth() / 2.0;

	    Bitmap bitmapFace = Bitmap.createBitmap(backLen,backLen, Bitmap.Config.ARGB_8888);
	    Canvas faceCanvas = new Canvas(bitmapFace);
	    faceCanvas.drawRGB(1, 35, 69);

	    // Steps of 30 degrees, starting at the right and turning clockwise because canvas y points
	    // down; at i=3 (90 degrees), x is 0 and y is 140, which puts the dot at the bottom center.
	    for(int i=0; i<12; i++) {
	    	float degree = 30 * i;
	    	Matrix mat = new Matrix();
	    	mat.preRotate(degree);
	    	secondBitmap = Bitmap.createBitmap(dotBitmap, 0, 0, dotBitmap.getWidth(), dotBitmap.getHeight(), mat, true);
	        double x = R * Math.cos(Math.toRadians(degree));
	        double y = R * Math.sin(Math.toRadians(degree));
	        // Half of the rotated bitmap's size is subtracted because rotation enlarges its
	        // bounding box, which keeps each dot centered on its point.
	        faceCanvas.drawBitmap(secondBitmap, (float)(x - secondBitmap.getWidth() / 2.0f + X0), (float)(y - secondBitmap.getHeight() / 2.0f + Y0), null);
	    }
	    return bitmapFace;
	}
    private void init() {
    	AppUtil.logDebug("MainViewTime", "init");
        getHolder().addCallback(this);
        loadBitmaps();
        // Keeps the view out of focus navigation.
        setFocusable(false);
    	AppUtil.logDebug("MainViewTime", "exit init");
    }
    private void loadBitmaps() {
    	Resources res = getContext().getResources();
    	faceBitmap = buildFace(res);
    	Bitmap bitmap;
    	bitmap = BitmapFactory.decodeResource(res,R.drawable.digital_work);
    	digitWidth = bitmap.getWidth();
    	digitalWidth = 3*digitWidth;
    	bitmap = BitmapFactory.decodeResource(res,R.drawable.digital_dot);
    	dotWidth = bitmap.getWidth();
    	digitalWidth += 2*dotWidth;
    	BitmapFactory.decodeResource(res, R.drawable.n0).getWidth();
    	BitmapFactory.decodeResource(res, R.drawable.n0).getHeight();
    	// Height is one third of the face width plus 2 pixels.
    	digitalBuffer = Bitmap.createBitmap(digitalWidth, faceBitmap.getWidth()/3+2, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(digitalBuffer);
    	// Fills the buffer with alpha 192 in the face's background color, so whatever lies under
    	// it shows through.
    	canvas.drawARGB(192,1,35,69);
    }
    public void setEnablePin(boolean value) {
    }
	public void setHandler(Handler value)
	{
	}
	public void setTimeOffset(long value)
	{
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
    	AppUtil.logDebug("MainViewTime", "surfaceChanged");
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	AppUtil.logDebug("MainViewTime", "surfaceCreated");
		// Requests 8 bits per channel including alpha for this surface.
		holder.setFormat(PixelFormat.RGBA_8888);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
    	AppUtil.logDebug("MainViewTime", "surfaceDestroyed");
    	if(null != executor) {
    		executor.shutdown();
    	}
	}
    public MainViewTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Random();
        init();
    }
}
