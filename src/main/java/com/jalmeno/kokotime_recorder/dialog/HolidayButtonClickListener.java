/*
 * Opens the weekly holiday picker for the editor's weekday button. It registers the editor as the
 * dismiss listener, so the editor's dialog field is cleared, and it sends the result to
 * WeekdaySelectListener.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;
import android.widget.Button;

import com.jalmeno.kokotime_recorder.MainActivity;

class HolidayButtonClickListener implements View.OnClickListener {
    final OrganizationEditor editor;
    final Button weeklyButton;
    final Button orgButton;
    HolidayButtonClickListener(OrganizationEditor editor, Button weeklyButton, Button orgButton) {
        this.editor = editor;
        this.weeklyButton = weeklyButton;
        this.orgButton = orgButton;
    }
    @Override
    public void onClick(View view) {
        // The tag holds the weekday bits 0-6 plus the 0x100 national holiday bit, and the full
        // value goes to the dialog unmasked.
        Integer bitValue = (java.lang.Integer) weeklyButton.getTag();
        editor.dialog = new WeeklyHolidayDialog(MainActivity.getInstance(), new WeekdaySelectListener(this), bitValue);
        editor.dialog.setOnDismissListener(editor);
        editor.dialog.show();
    }
}
