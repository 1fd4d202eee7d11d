/*
 * Stores a picked punch-in time in the edit row's working PunchTime as UTC milliseconds from the
 * epoch. It then marks the copy edited and shows the time as HH:mm on the row's button.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import com.jalmeno.kokotime_recorder.R;

import java.util.Calendar;
import java.util.TimeZone;

class InPunchTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final InPunchTimeClickListener onClick;
    InPunchTimeSetListener(InPunchTimeClickListener onClick) {
        this.onClick = onClick;
    }
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Starting from zero keeps only the time of day, so 08:45 becomes 8*3,600,000 + 45*60,000
        // = 31,500,000 ms.
        c.setTimeInMillis(0);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minuteOfHour);
        onClick.inSettings.timeMillis = c.getTimeInMillis();
        onClick.inSettings.edited = true;
        // Expects punchEditRow to still be set, because the row's cancel, delete and submit paths
        // reset it to null.
        Button b1 = onClick.editor.punchEditRow.findViewById(R.id.AutoSelectDatePickkerButtonIn);
        b1.setText(String.format("%02d:%02d", hourOfDay, minuteOfHour));
    }
}
