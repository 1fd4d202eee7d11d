/*
 * Lets the user pick work hours from 1 to 12 and rest minutes from 1 to 99 in two number pickers,
 * and reports both through OnFlexRestSetListener when OK is pressed. The constructor seeds the
 * pickers from the given values, onClick passes the positive button on to submit(), and the save
 * and restore hooks carry the pickers' values across a state save.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

public class FlexRestTimeDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    public interface OnFlexRestSetListener {
        void onRestTimeSet(int work_hours, int rest_minutes);
    }

    private final NumberPicker workHoursPicker;
    private final NumberPicker restMinutePicker;
    private final FlexRestTimeDialog.OnFlexRestSetListener listener;
    /**
     * Hold the constructor's starting values. They are used only to seed the pickers; the values
     * reported come from the pickers themselves.
     */
    int workHours, restMinutes;

    public FlexRestTimeDialog(Context context, FlexRestTimeDialog.OnFlexRestSetListener listener, int work_hours, int rest_minutes) {

        super(context, 0);

        this.listener = listener;
        this.workHours = work_hours;
        this.restMinutes = rest_minutes;

        setIcon(0);
        final Resources systemRes = Resources.getSystem();
        // The title is Android's own time_picker_dialog_title string, looked up by name in the
        // system resources rather than taken from this app's resources.
        setTitle(systemRes.getString(systemRes.getIdentifier("time_picker_dialog_title", "string", "android")));
        setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_positive), this);
        setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_button_negative), this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.organization_update_flex_rest, null);
        setView(view);

        this.workHoursPicker = (NumberPicker) view.findViewById(R.id.numberWorkHours);
        // Picker ranges bound what the listener can receive: work hours 1 to 12, rest minutes 1 to
        // 99.
        this.workHoursPicker.setMinValue(1);
        this.workHoursPicker.setMaxValue(12);
        this.workHoursPicker.setValue(workHours);

        this.restMinutePicker = (NumberPicker) view.findViewById(R.id.numberRestMinute);
        this.restMinutePicker.setMinValue(1);
        this.restMinutePicker.setMaxValue(99);
        this.restMinutePicker.setValue(restMinutes);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
    }

    private void submit() {

        if (this.listener != null) {
            // Clearing focus commits a number still being typed into a picker's text field, so
            // getValue returns what the user sees.
            this.workHoursPicker.clearFocus();
            this.restMinutePicker.clearFocus();
            this.listener.onRestTimeSet(this.workHoursPicker.getValue(), this.restMinutePicker.getValue());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppUtil.logDebug("DialogFlexRestTIme", "onClick which:" +  which);
        // The negative button does nothing here, and the dialog closes without calling the
        // listener.
        if (BUTTON_POSITIVE == which) {
            this.submit();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // Reads the keys written in onSaveInstanceState; a missing key gives 0.
        int work_hours = savedInstanceState.getInt("work_hours");
        int rest_minutes = savedInstanceState.getInt("rest_minutes");
        workHoursPicker.setValue(work_hours);
        restMinutePicker.setValue(rest_minutes);
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle state = super.onSaveInstanceState();
        state.putInt("work_hours", workHoursPicker.getValue());
        state.putInt("rest_minutes", restMinutePicker.getValue());

        return state;
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

}
