/*
 * Opens a 24-hour time picker for the punch-in side of the open punch edit row. The picker starts
 * from that row's working PunchTime copy, and InPunchTimeSetListener writes the chosen time back.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.TimePickerDialog;
import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;

import java.util.Calendar;

class InPunchTimeClickListener implements View.OnClickListener {
    final OrganizationEditor editor;
    final Calendar c;
    final OrganizationEditor.PunchTime inSettings;
    InPunchTimeClickListener(OrganizationEditor editor, Calendar c, OrganizationEditor.PunchTime inSettings) {
        this.editor = editor;
        this.c = c;
        this.inSettings = inSettings;
    }
    @Override
    public void onClick(View v) {
        // The Calendar is shared with the punch-out listener, so it is reset from this side's
        // millis on every click before the hour and minute are read.
        c.setTimeInMillis(inSettings.timeMillis);
        editor.dialog = new TimePickerDialog(MainActivity.getInstance(), new InPunchTimeSetListener(this), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        editor.dialog.setOnDismissListener(editor);
        editor.dialog.show();
    }
}
