/*
 * Turns a Calendar into needle angles for an analog clock. attach decodes four needle bitmaps,
 * adds them as children and gives them fixed positions. draw then reads hour, minute, second and
 * millisecond from the held Calendar, rotates each needle about the bottom centre of its bitmap,
 * and draws the group. draw needs attach to have run first, since the needle fields stay null
 * until then.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class AnalogClockHands extends GroupNode{

    private BitmapNode hourNeedle;
    private BitmapNode minuteNeedle;
    private BitmapNode secondNeedle;
    private BitmapNode pinNeedle;

    /**
     * Holds the reference passed to setCalendar, not a copy, so any change the caller makes to
     * that Calendar shows on the next draw.
     */
    private Calendar calendar;

    public AnalogClockHands()
    {
        calendar = Calendar.getInstance();
    }

    @Override
    public void draw(Canvas canvas) {
        int th = calendar.get(Calendar.HOUR);
        int tm = calendar.get(Calendar.MINUTE);

        // Calendar.HOUR runs 0 to 11, so half a day maps to 360 degrees and the hour hand moves
        // with the minutes: at 3:30 the angle is (180 + 30) / 720 * 360 = 105.
        this.hourNeedle.rotation = (th * 60f + tm) / 720f * 360f;
        this.hourNeedle.rotationPivotX = this.hourNeedle.bitmap.getWidth() / 2f;
        this.hourNeedle.rotationPivotY = this.hourNeedle.bitmap.getHeight();

        // Seconds are included so the hand moves between minutes: 15 min 30 s gives (900 + 30) /
        // 3600 * 360 = 93 degrees.
        this.minuteNeedle.rotation = (tm * 60f + calendar.get(Calendar.SECOND)) / 3600f * 360f;
        this.minuteNeedle.rotationPivotX = this.minuteNeedle.bitmap.getWidth() / 2f;
        this.minuteNeedle.rotationPivotY = this.minuteNeedle.bitmap.getHeight();

        // Milliseconds make the sweep continuous: 15.5 s gives 15500 / 60000 * 360 = 93 degrees.
        this.secondNeedle.rotation = (calendar.get(Calendar.SECOND) * 1000f + calendar.get(Calendar.MILLISECOND)) /60000f * 360f;
        this.secondNeedle.rotationPivotX = this.secondNeedle.bitmap.getWidth() / 2f;
        this.secondNeedle.rotationPivotY = this.secondNeedle.bitmap.getHeight();

        super.draw(canvas);
    }

    @Override
    public void attach(ViewContext view) {
        super.attach(view);

        this.hourNeedle = new BitmapNode(BitmapFactory.decodeResource(view.resources, R.drawable.main_analog_clock_needle_hour));
        this.minuteNeedle = new BitmapNode(BitmapFactory.decodeResource(view.resources, R.drawable.main_analog_clock_needle_minute));
        this.secondNeedle = new BitmapNode(BitmapFactory.decodeResource(view.resources, R.drawable.main_analog_clock_needle_second));
        this.pinNeedle = new BitmapNode(BitmapFactory.decodeResource(view.resources, R.drawable.main_analog_clock_needle_pin));

        this.addChild(this.minuteNeedle);
        this.addChild(this.hourNeedle);
        this.addChild(this.secondNeedle);
        this.addChild(this.pinNeedle);

        // Each needle is centred on x = 79.5 by subtracting half its bitmap width, so a 9 px wide
        // needle starts at x = 75.
        this.hourNeedle.x = 79.5f - this.hourNeedle.bitmap.getWidth() / 2f;
        this.minuteNeedle.x = 79.5f - this.minuteNeedle.bitmap.getWidth() / 2f;
        this.secondNeedle.x = 79.5f - this.secondNeedle.bitmap.getWidth() / 2f;
        this.pinNeedle.x = 79.5f - this.pinNeedle.bitmap.getWidth() / 2f;

        this.hourNeedle.y = 22f;
        this.minuteNeedle.y = 0f;
        this.secondNeedle.y = 1f;
        // The pin gets no rotation in draw, so only its position is set.
        this.pinNeedle.y =  79.5f - this.pinNeedle.bitmap.getHeight() / 2f - 3;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }
}
