/*
 * Builds an analog clock face as a scene group: attach decodes the background bitmap and adds it,
 * then the hands node, and setTime passes the Calendar on to the hands, which read it on each
 * draw.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.BitmapFactory;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class AnalogClock extends GroupNode {
    private final AnalogClockHands clockHands;

    public AnalogClock() {
        clockHands = new AnalogClockHands();
    }

    @Override
    public void attach(ViewContext view) {
        super.attach(view);

        // The background is added before the hands, and it is decoded again on every attach.
        this.addChild(new BitmapNode(BitmapFactory.decodeResource(view.resources, R.drawable.main_analog_clock_background)));

        this.addChild(this.clockHands);
    }

    public void setTime(Calendar time) {
        this.clockHands.setCalendar(time);
    }
}
