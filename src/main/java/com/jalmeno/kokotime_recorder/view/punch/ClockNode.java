/*
 * Draws today's date as a row of bitmap digits, two slash separators and a weekday image. attach
 * creates the eleven child nodes, positions them for the current mode and adds them. Each draw
 * then reads the system clock and writes fresh values into the children before the group draws
 * them, so the display follows the time without a timer of its own.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class ClockNode extends GroupNode {
    public static final String TAG = "c";

    /**
     * One Calendar is reused and reset to the current time on every draw, so no new instance is
     * made per frame.
     */
    private Calendar calendar = Calendar.getInstance();

    private DigitNode yearThousands;
    private DigitNode yearHundreds;
    private DigitNode yearTens;
    private DigitNode yearOnes;

    private DigitNode monthTens;
    private DigitNode monthOnes;

    private DigitNode dayTens;
    private DigitNode dayOnes;

    private WeekdayNode weekday;

    /**
     * The separators are DigitNodes whose digit is never assigned, so they keep the default -1 and
     * draw the slash.
     */
    private DigitNode separatorA;
    private DigitNode separatorB;

    private int mode = 0; // 0 = year/month/day, 1 = month/day/year, 2 = day/month/year

    /**
     * Any value other than 1 or 2 falls back to the year/month/day layout.
     */
    private void applyMode() {
        switch (mode) {
            case 1: {
                layoutAlternate();
                break;
            }
            case 2: {
                layoutShifted();
                break;
            }
            case 0:
            default: {
                layoutDefault();
                break;
            }
        }
    }

    /**
     * Each cell is 16 px wide and the weekday image starts 26 px after the last digit cell: the
     * digits span 0 to 144 and the weekday starts at 170.
     */
    private void layoutDefault() {
        yearThousands.x = 0;
        yearHundreds.x = 16;
        yearTens.x = 32;
        yearOnes.x = 48;
        separatorA.x = 64;
        monthTens.x = 80;
        monthOnes.x = 96;
        separatorB.x = 112;
        dayTens.x = 128;
        dayOnes.x = 144;
        weekday.x = 170;
    }

    /**
     * Same 16 px pitch, but the row starts at 16, so the weekday lands at 186 instead of 170.
     */
    private void layoutAlternate() {
        monthTens.x = 16;
        monthOnes.x = 32;
        separatorA.x = 48;
        dayTens.x = 64;
        dayOnes.x = 80;
        separatorB.x = 96;
        yearThousands.x = 112;
        yearHundreds.x = 128;
        yearTens.x = 144;
        yearOnes.x = 160;
        weekday.x = 186;
    }

    private void layoutShifted() {
        dayTens.x = 0;
        dayOnes.x = 16;
        separatorA.x = 32;
        monthTens.x = 48;
        monthOnes.x = 64;
        separatorB.x = 80;
        yearThousands.x = 96;
        yearHundreds.x = 112;
        yearTens.x = 128;
        yearOnes.x = 144;
        weekday.x = 170;
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs on every frame, so the date changes on the first frame drawn after midnight.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        // Splits the year into four decimal digits by subtracting the higher places; 2024 gives 2,
        // 0, 2, 4. A year above 9999 would give a thousands value of 10, which DigitNode draws as
        // a slash.
        yearThousands.digit = (year / 1000);
        yearHundreds.digit = ((year - (yearThousands.digit * 1000)) / 100);
        yearTens.digit = ((year - (yearThousands.digit * 1000 + yearHundreds.digit * 100)) / 10);
        yearOnes.digit = (year - (yearThousands.digit * 1000 + yearHundreds.digit * 100 + yearTens.digit * 10));

        // Calendar.MONTH counts from 0, hence the +1; December is 11 + 1 = 12, split into 1 and 2.
        int month = calendar.get(Calendar.MONTH) + 1;
        monthTens.digit = (month / 10);
        monthOnes.digit = (month - (monthTens.digit * 10));

        // Day 7 becomes 0 and 7, so single-digit days keep a leading zero.
        dayTens.digit = (calendar.get(Calendar.DAY_OF_MONTH) / 10);
        dayOnes.digit = (calendar.get(Calendar.DAY_OF_MONTH) - (dayTens.digit * 10));

        // Calendar's Sunday-first constants 1 to 7, which WeekdayNode switches on.
        weekday.dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Children are drawn only after every value is updated, so a frame never mixes old and new
        // digits.
        super.draw(canvas);
    }

    @Override
    public void attach(ViewContext context) {
        super.attach(context);

        AppUtil.logDebug(TAG, "onAddStage");
        yearThousands = new DigitNode();
        yearHundreds = new DigitNode();
        yearTens = new DigitNode();
        yearOnes = new DigitNode();

        separatorA = new DigitNode();

        monthTens = new DigitNode();
        monthOnes = new DigitNode();

        separatorB = new DigitNode();

        dayTens = new DigitNode();
        dayOnes = new DigitNode();

        weekday = new WeekdayNode();

        // Positions are set before the children are added; addChild only attaches a child and does
        // not move it.
        applyMode();

        addChild(yearThousands);
        addChild(yearHundreds);
        addChild(yearTens);
        addChild(yearOnes);
        addChild(separatorA);
        addChild(monthTens);
        addChild(monthOnes);
        addChild(separatorB);
        addChild(dayTens);
        addChild(dayOnes);
        addChild(weekday);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // yearThousands stays null until attach builds the children, so a mode set earlier is only
        // stored here and applied by attach.
        if (yearThousands != null) {
            applyMode();
        }
    }
}
