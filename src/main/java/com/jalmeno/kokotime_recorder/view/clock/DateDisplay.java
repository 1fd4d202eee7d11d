/*
 * Shows the current date as ten digit nodes and a weekday image laid out in a row. attach creates
 * the children and positions them through applyLayout, which picks one of three orders by
 * layoutMode. draw reads the system clock each frame and splits year, month and day into single
 * decimal digits before drawing the group. setLayoutMode may come before or after attach.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Canvas;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

import java.util.Calendar;

public class DateDisplay extends GroupNode {
    public static final String logTag = "c";
    private DigitView2 slashFirst;
    private DigitView2 monthTensDigit;
    private DigitView2 monthOnesDigit;
    private DigitView2 slashSecond;
    private DigitView2 dayTensDigit;
    private DigitView2 dayOnesDigit;
    private WeekdayImage weekdayImage;
    private DigitView2 yearThousandsDigit;
    private DigitView2 yearHundredsDigit;
    private DigitView2 yearTensDigit;
    private DigitView2 yearOnesDigit;
    /**
     * Zero until a layout has been applied, so getContentWidth returns 0 before attach.
     */
    private float contentWidth;
    /**
     * One Calendar is reused and reset to the current time in every draw rather than allocating a
     * new one per frame.
     */
    private Calendar now = Calendar.getInstance();

    public DateDisplay() {
        contentWidth = 0;
        layoutMode = 0;
    }

    /**
     * 1 and 2 select the other orders; any other value, including the initial 0, uses the default
     * order.
     */
    private int layoutMode;

    private void applyLayout() {
        switch (layoutMode)
        {
            case 1:
                layoutMode1();
                break;
            case 2:
                layoutMode2();
                break;
            default:
                layoutDefault();
        }
    }

    /**
     * Year, month, day order with digits 28 apart; the weekday image sits 38 past the last digit,
     * and the width is its x plus 100, here 290 + 100 = 390.
     */
    private void layoutDefault()
    {
        yearThousandsDigit.x = 0;
        yearHundredsDigit.x = 28;
        yearTensDigit.x = 56;
        yearOnesDigit.x = 84;
        slashFirst.x = 112;
        monthTensDigit.x = 140;
        monthOnesDigit.x = 168;
        slashSecond.x = 196;
        dayTensDigit.x = 224;
        dayOnesDigit.x = 252;
        weekdayImage.x = 290;
        contentWidth = 390;
    }

    /**
     * Month, day, year order starting at x = 28, which shifts everything right and makes the width
     * 318 + 100 = 418.
     */
    private void layoutMode1()
    {
        monthTensDigit.x = 28;
        monthOnesDigit.x = 56;
        slashFirst.x = 84;
        dayTensDigit.x = 112;
        dayOnesDigit.x = 140;
        slashSecond.x = 168;
        yearThousandsDigit.x = 196;
        yearHundredsDigit.x = 224;
        yearTensDigit.x = 252;
        yearOnesDigit.x = 280;
        weekdayImage.x = 318;
        contentWidth = 418;
    }

    private void layoutMode2()
    {
        dayTensDigit.x = 0;
        dayOnesDigit.x = 28;
        slashFirst.x = 56;
        monthTensDigit.x = 84;
        monthOnesDigit.x = 112;
        slashSecond.x = 140;
        yearThousandsDigit.x = 168;
        yearHundredsDigit.x = 196;
        yearTensDigit.x = 224;
        yearOnesDigit.x = 252;
        weekdayImage.x = 290;
        contentWidth = 390;
    }

    @Override
    public void draw(Canvas canvas) {
        // Reads the device clock here, not any Calendar handed to the panel, so the date always
        // follows the system time.
        this.now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(Calendar.YEAR);
        // Digits come from integer division and subtraction: a year of 3456 gives 3, then 456 /
        // 100 = 4, then 56 / 10 = 5, then 6.
        yearThousandsDigit.digitValue = year / 1000;
        yearHundredsDigit.digitValue = (year - yearThousandsDigit.digitValue * 1000) / 100;
        yearTensDigit.digitValue =
                (year - (yearThousandsDigit.digitValue * 1000 + yearHundredsDigit.digitValue * 100)) / 10;
        yearOnesDigit.digitValue =
                year - (yearThousandsDigit.digitValue * 1000 + yearHundredsDigit.digitValue * 100 + yearTensDigit.digitValue * 10);

        // Calendar.MONTH is zero-based, hence the + 1; month 11 gives digits 1 and 1.
        int month = now.get(Calendar.MONTH) + 1;

        monthTensDigit.digitValue = month / 10;
        monthOnesDigit.digitValue = month - monthTensDigit.digitValue * 10;

        // Day 7 gives tens 0 and ones 7, so single-digit days show a leading zero.
        dayTensDigit.digitValue = now.get(Calendar.DAY_OF_MONTH) / 10;
        dayOnesDigit.digitValue = now.get(Calendar.DAY_OF_MONTH) - dayTensDigit.digitValue * 10;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the numbering WeekdayImage
        // switches on.
        weekdayImage.dayOfWeek = now.get(Calendar.DAY_OF_WEEK);

        super.draw(canvas);

    }

    @Override
    public void attach(ViewContext vc) {
        super.attach(vc);

        AppUtil.logDebug(logTag, "onAddStage");
        this.yearThousandsDigit = new DigitView2();
        this.yearHundredsDigit = new DigitView2();
        this.yearTensDigit = new DigitView2();
        this.yearOnesDigit = new DigitView2();
        this.slashFirst = new DigitView2();
        this.monthTensDigit = new DigitView2();
        this.monthOnesDigit = new DigitView2();
        this.slashSecond = new DigitView2();
        this.dayTensDigit = new DigitView2();
        this.dayOnesDigit = new DigitView2();
        this.weekdayImage = new WeekdayImage();

        // The children must exist before this call because applyLayout writes their x fields.
        applyLayout();

        this.addChild(this.yearThousandsDigit);
        this.addChild(this.yearHundredsDigit);
        this.addChild(this.yearTensDigit);
        this.addChild(this.yearOnesDigit);
        this.addChild(this.slashFirst);
        this.addChild(this.monthTensDigit);
        this.addChild(this.monthOnesDigit);
        this.addChild(this.slashSecond);
        this.addChild(this.dayTensDigit);
        this.addChild(this.dayOnesDigit);
        this.addChild(this.weekdayImage);

    }

    public void setLayoutMode(int newMode) {
        layoutMode = newMode;
        // yearThousandsDigit is null until attach, so before attach the mode is only stored and
        // attach applies it later.
        if (yearThousandsDigit != null)
            applyLayout();
    }

    public float getContentWidth() {
        return contentWidth;
    }
}
