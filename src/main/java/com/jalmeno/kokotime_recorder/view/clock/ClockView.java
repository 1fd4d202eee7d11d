/*
 * Shows the hour, minute and second held in a Calendar as a row of eight bitmap glyphs. attach
 * creates six digit children and two colon children. It must run before draw, because draw writes
 * each field's tens and ones into those children and then lets the group draw them. draw only
 * reads the calendar, so the time shown changes only when the caller updates that Calendar or
 * swaps in another through setCalendar.
 */
package com.jalmeno.kokotime_recorder.view.clock;

import android.graphics.Canvas;

import java.util.Calendar;

import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class ClockView extends GroupNode {
	private Calendar calendar = Calendar.getInstance();

	private DigitView hourTens;
	private DigitView hourOnes;

	private DigitView minuteTens;
	private DigitView minuteOnes;
	
	private DigitView secondTens;
	private DigitView secondOnes;

	// value stays -1, so these draw the colon bitmap
	private DigitView hourColon;
	private DigitView minuteColon;

	@Override
	public void draw(Canvas canvas) {
		// Each field is split into tens and ones; for 13:07:45 this gives 1 and 3, 0 and 7, then 4
		// and 5.
		int hourTens = calendar.get(Calendar.HOUR_OF_DAY) / 10;
		int hourOnes = calendar.get(Calendar.HOUR_OF_DAY) - hourTens * 10;
		int minuteTens = calendar.get(Calendar.MINUTE) / 10;
		int minuteOnes = calendar.get(Calendar.MINUTE) - minuteTens * 10;
		int secondTens = calendar.get(Calendar.SECOND) / 10;
		int secondOnes = calendar.get(Calendar.SECOND) - secondTens * 10;

		this.hourTens.value = hourTens;
		this.hourOnes.value = hourOnes;
		this.minuteTens.value = minuteTens;
		this.minuteOnes.value = minuteOnes;
		this.secondTens.value = secondTens;
		this.secondOnes.value = secondOnes;

		super.draw(canvas);
	}

	@Override
	public void attach(ViewContext viewContext) {
		super.attach(viewContext);
		hourTens = new DigitView();
		hourTens.x = 0;
		addChild(hourTens);

		hourOnes = new DigitView();
		// Digits step 88 apart less 10, so neighbours overlap. With hourTens at 0, the row runs
		// 78, colon 166, 184, 262, colon 350, 368, 446.
		hourOnes.x = hourTens.x + 88 + -10;
		addChild(hourOnes);

		hourColon = new DigitView();
		hourColon.x = hourOnes.x + 88;
		hourColon.y = 14.5f;
		addChild(hourColon);

		minuteTens = new DigitView();
		minuteTens.x = hourColon.x + 18;
		addChild(minuteTens);

		minuteOnes = new DigitView();
		minuteOnes.x = minuteTens.x + 88 + -10;
		addChild(minuteOnes);

		minuteColon = new DigitView();
		minuteColon.x = minuteOnes.x + 88;
		minuteColon.y = 14.5f;
		addChild(minuteColon);
		
		secondTens = new DigitView();
		secondTens.x = minuteColon.x + 18;
		addChild(secondTens);

		secondOnes = new DigitView();
		secondOnes.x = secondTens.x + 88 + -10;
		addChild(secondOnes);
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

}
