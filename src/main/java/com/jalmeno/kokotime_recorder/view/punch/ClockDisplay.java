/*
 * Shows hours and minutes from a Calendar in 24-hour form as four ClockDigit nodes around a colon
 * node. attach builds and spaces the nodes, and draw splits the time into decimal digits each
 * frame, so draw needs attach first.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class ClockDisplay extends GroupNode {
    private ClockDigit colonDigit;
    private ClockDigit minuteTensDigit;
    private ClockDigit minuteOnesDigit;
    private ClockDigit hourTensDigit;
    private ClockDigit hourOnesDigit;
    /**
     * Public and read on every draw. Calendar.getInstance fixes the construction time, so the
     * display does not advance unless this field is replaced or updated.
     */
    public Calendar calendar;

    public ClockDisplay() {
        calendar = Calendar.getInstance();
    }

    @Override
    public void draw(Canvas canvas) {
        // HOUR_OF_DAY gives 0 to 23, so 17:05 yields digits 1, 7, 0, 5.
        int hourNum = calendar.get(Calendar.HOUR_OF_DAY);

        int hourTens = hourNum / 10;
        int hourOnes = hourNum - (hourTens * 10);

        int minuteNum = calendar.get(Calendar.MINUTE);

        int minuteTens = minuteNum / 10;
        int minuteOnes = minuteNum - (minuteTens * 10);

        this.hourTensDigit.digitValue = hourTens;
        this.hourOnesDigit.digitValue = hourOnes;
        this.minuteTensDigit.digitValue = minuteTens;
        this.minuteOnesDigit.digitValue = minuteOnes;
        super.draw(canvas);
    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        this.hourTensDigit = new ClockDigit();
        this.hourTensDigit.x = 0;
        this.addChild(this.hourTensDigit);
        this.hourOnesDigit = new ClockDigit();
        // 299 / 5 is integer division, 59, so the nodes sit at x = 0, 64, 123, 182 and 246.
        this.hourOnesDigit.x = hourTensDigit.x + 299 / 5 + 5;
        this.addChild(this.hourOnesDigit);
        this.colonDigit = new ClockDigit();
        this.colonDigit.x = hourOnesDigit.x + 299 / 5;
        this.addChild(this.colonDigit);
        this.minuteTensDigit = new ClockDigit();
        this.minuteTensDigit.x = colonDigit.x + 299 / 5;
        this.addChild(this.minuteTensDigit);
        this.minuteOnesDigit = new ClockDigit();
        this.minuteOnesDigit.x = minuteTensDigit.x + 299 / 5 + 5;
        this.addChild(this.minuteOnesDigit);

    }
}
