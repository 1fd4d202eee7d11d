/*
 * Lays out the analog clock panel, a PinView overlay and a semi-transparent bitmap. On each draw
 * it copies the public contentVisible flag to both the overlay and the bitmap, so setting that one
 * flag shows or hides them together. draw needs attach to have run, because qrCode is null until
 * then.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class QrCodePanel extends GroupNode {
    private AnalogClockPanel analogClock;
    public boolean contentVisible = false;
    public PinView overlay;
    public BitmapNode qrCode = null;

    public QrCodePanel() {
        overlay = new PinView();
        this.analogClock = new AnalogClockPanel();
    }

    @Override
    public void draw(Canvas canvas) {
        this.overlay.visible = this.contentVisible;
        this.qrCode.visible = this.overlay.visible;
        super.draw(canvas);

    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);
        this.analogClock.x = 283.5f;
        this.addChild(this.analogClock);
        this.overlay.y = 50.5f;
        // With the clock at 283.5 this gives 141.75 - 53.5 = 88.25.
        this.overlay.x = this.analogClock.x / 2f - 53.5f;
        this.addChild(this.overlay);

        this.qrCode = new BitmapNode(BitmapFactory.decodeResource(vc.resources, R.drawable.main_dummy_qrcode));
        // centred in the area right of the clock; bitmap sizes are halved as integers
        float clockRight = this.analogClock.x + 713f;
        // clockRight is 996.5, so a 200 px wide bitmap gets 996.5 + 141.75 - 100 = 1038.25.
        this.qrCode.x = clockRight + (1280 - clockRight) / 2f - this.qrCode.bitmap.getWidth() / 2;
        this.qrCode.y = 85f - this.qrCode.bitmap.getHeight() / 2 - 10f;
        // Alpha 178 of 255 draws the bitmap at about 70 percent opacity.
        this.qrCode.paint.setAlpha(178);
        this.addChild(this.qrCode);

    }

    public void setTime(Calendar time) {
        this.analogClock.setTime(time);
    }
}
