/*
 * Opens a 24-hour time picker for the punch-out side of the open punch edit row. The picker starts
 * from that row's working PunchTime copy, and OutPunchTimeSetListener writes the chosen time back.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.TimePickerDialog;
import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;

import java.util.Calendar;

class OutPunchTimeClickListener implements View.OnClickListener {
    final OrganizationEditor editor;
    final Calendar c;
    final OrganizationEditor.PunchTime outSettings;

    OutPunchTimeClickListener(OrganizationEditor editor, Calendar c, OrganizationEditor.PunchTime outSettings) {
        this.editor = editor;
        this.c = c;
        this.outSettings = outSettings;
    }

    @Override
    public void onClick(View v) {
        // The Calendar is shared with the punch-in listener, so it is reset from this side's
        // millis on every click before the hour and minute are read.
        c.setTimeInMillis(outSettings.timeMillis);
        editor.dialog = new TimePickerDialog(MainActivity.getInstance(), new OutPunchTimeSetListener(this), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        editor.dialog.setOnDismissListener(editor);
        editor.dialog.show();
    }
}
