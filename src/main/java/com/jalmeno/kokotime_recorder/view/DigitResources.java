package com.jalmeno.kokotime_recorder.view;

import com.jalmeno.kokotime_recorder.R;

/**
 * Date digit images, 0 to 9.
 */
public class DigitResources {
	private static final int[] DIGITS = {
		R.drawable.main_middle_num_0, R.drawable.main_middle_num_1, R.drawable.main_middle_num_2,
		R.drawable.main_middle_num_3, R.drawable.main_middle_num_4, R.drawable.main_middle_num_5,
		R.drawable.main_middle_num_6, R.drawable.main_middle_num_7, R.drawable.main_middle_num_8,
		R.drawable.main_middle_num_9,
	};

	public static int digitResource(int digit) {
		return DIGITS[digit];
	}
}
