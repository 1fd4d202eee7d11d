package com.jalmeno.kokotime_recorder.view;

import com.jalmeno.kokotime_recorder.R;

/**
 * Weekday icons, index 0 (Sunday) to 6 (Saturday).
 */
public class DayIcons {
	private static final int[] ICONS = {
		R.drawable.main_calender_week_sun, R.drawable.main_calender_week_mon, R.drawable.main_calender_week_tue,
		R.drawable.main_calender_week_wed, R.drawable.main_calender_week_the, R.drawable.main_calender_week_fri,
		R.drawable.main_calender_week_sat,
	};

	public static int dayIconRes(int dayIndex) {
		return ICONS[dayIndex];
	}
}
