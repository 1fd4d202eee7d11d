/*
 * Applies a weekly holiday result to the editor's buttons. When the mask changes, it stores the
 * mask as the weekday button's tag, relabels that button and clears the organization holiday
 * lists.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.util.Pair;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;

class WeekdaySelectListener implements WeeklyHolidayDialog.OnWeeklyHolidaySetListener {
    final HolidayButtonClickListener onclick;
    WeekdaySelectListener(HolidayButtonClickListener onclick) {
        this.onclick = onclick;
    }
    @Override
    public void onHolidaySet(int bitmask) {
        int previous = ((Integer) onclick.weeklyButton.getTag()).intValue();
        if (previous != bitmask) {
            onclick.weeklyButton.setTag(Integer.valueOf(bitmask));
            onclick.weeklyButton.setText(onclick.editor.describeWeekdays(bitmask & 0x7F));
            // The comparison uses the full value, so a change in only the 0x100 bit also empties
            // both holiday lists.
            Pair<String,String> pair = Pair.create("", "");
            onclick.orgButton.setTag(pair);
            onclick.orgButton.setText(AppPrefs.getInstance().getStringById(R.string.view_config_organization_time_none));
        }
    }
}
