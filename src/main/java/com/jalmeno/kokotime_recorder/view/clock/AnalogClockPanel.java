/*
 * Pairs the analog clock with a ClockView placed at (179, 27.5), and setTime hands the same
 * Calendar to both so they show one shared time.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import java.util.Calendar;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class AnalogClockPanel extends GroupNode {
    private AnalogClock clock;
    private final ClockView dateStrip;

    public AnalogClockPanel() {
        clock = new AnalogClock();
        dateStrip = new ClockView();
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        this.dateStrip.x = 179f;
        // 55 / 2f is float division, giving 27.5.
        this.dateStrip.y = 55 / 2f;

        this.addChild(this.clock);

        this.addChild(this.dateStrip);
    }

    public void setTime(Calendar time) {
        this.clock.setTime(time);
        this.dateStrip.setCalendar(time);
    }
}
