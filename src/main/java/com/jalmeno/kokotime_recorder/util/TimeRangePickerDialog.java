/*
 * Shows an alert dialog with two 24-hour time pickers, one for the start and one for the end of a
 * range. When the positive button is pressed, it passes the four picked values to a
 * TimeRangeListener. The constructor inflates the layout and sets both pickers from its arguments.
 * After that the pickers hold the selection, and onSaveInstanceState and onRestoreInstanceState
 * carry it across re-creation under four bundle keys.
 */
package com.jalmeno.kokotime_recorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.jalmeno.kokotime_recorder.R;

public class TimeRangePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {

    /**
     * The callback interface used to indicate the user is done filling in
     * the time range.
     */
    public interface TimeRangeListener {

        /**
         * @param hourFrom    The start hour that was set.
         * @param minuteFrom  The start minute that was set.
         * @param hourTo      The end hour that was set.
         * @param minuteTo    The end minute that was set.
         */
        void onTimeRangeSet(int hourFrom, int minuteFrom, int hourTo, int minuteTo);
    }

    /**
     * Bundle keys for the picker values: onSaveInstanceState writes the same four that
     * onRestoreInstanceState reads.
     */
    private static final String TIME_PICKER_HOUR_FROM = "hour_from";
    private static final String TIME_PICKER_MINUTE_FROM = "minute_from";
    private static final String TIME_PICKER_HOUR_TO = "hour_to";
    private static final String TIME_PICKER_MINUTE_TO = "minute_to";

    private final TimePicker fromPicker;
    private final TimePicker toPicker;
    private final TimeRangeListener listener;

    /**
     * These hold only the constructor's initial values. Picker changes are not copied back, so
     * applySelection reads the pickers.
     */
    int hourFrom;
    int minuteFrom;
    int hourTo;
    int minuteTo;

    /**
     * @param context      Parent.
     * @param callBack     How parent is notified.
     * @param hourOfDayFrom The initial hour.
     * @param minuteFrom   The initial minute.
     */
    public TimeRangePickerDialog(Context context,
                                 TimeRangeListener callBack,
                                 int hourOfDayFrom,
                                 int minuteFrom,
                                 int hourOfDayTo,
                                 int minuteTo
    ) {

        super(context, 0);

        this.listener = callBack;
        this.hourFrom = hourOfDayFrom;
        this.minuteFrom = minuteFrom;
        this.hourTo = hourOfDayTo;
        this.minuteTo = minuteTo;

        // The title is the platform's own time picker title, looked up by name in the android
        // package at run time.
        Resources systemResources = Resources.getSystem();
        int resId = systemResources.getIdentifier( "time_picker_dialog_title", "string", "android" );
        setIcon(0);
        setTitle(systemResources.getString(resId));

        setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_positive), this);
        setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_button_negative), this);


        // The layout is inflated with a null parent because AlertDialog takes it through setView
        // and lays it out itself.
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.time_range_picker_dialog, null);

        setView(view);

        fromPicker = view.findViewById(R.id.timePickerFrom);
        fromPicker.setIs24HourView(true);
        fromPicker.setCurrentHour(this.hourFrom);
        fromPicker.setCurrentMinute(this.minuteFrom);
        fromPicker.setOnTimeChangedListener(this);

        toPicker = view.findViewById(R.id.timePickerTo);
        toPicker.setIs24HourView(true);
        toPicker.setCurrentHour(this.hourTo);
        toPicker.setCurrentMinute(this.minuteTo);
        toPicker.setOnTimeChangedListener(this);
    }

    private void applySelection(){
        if (listener != null) {
            // Clearing focus commits any value still being typed into a picker's text field before
            // it is read.
            fromPicker.clearFocus();
            toPicker.clearFocus();
            // The start is not compared with the end, so a range such as 22:00 to 06:00 is passed
            // on unchanged.
            listener.onTimeRangeSet(fromPicker.getCurrentHour(),
                    fromPicker.getCurrentMinute(),
                    toPicker.getCurrentHour(),
                    toPicker.getCurrentMinute()
                    );
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtil.logDebug("TimeRangePickerDialog", "onClick which:" + which);

        // Only the positive button reports a result; the negative button just closes the dialog.
        switch (which) {
            case BUTTON_POSITIVE:
                applySelection();
                break;
            default:

                break;
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // nothing to do.
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getInt returns 0 for a missing key, so a bundle without these entries sets both pickers
        // to 00:00.
        int hourFrom = savedInstanceState.getInt(TIME_PICKER_HOUR_FROM);
        int minuteFrom = savedInstanceState.getInt(TIME_PICKER_MINUTE_FROM);
        fromPicker.setIs24HourView(true);
        fromPicker.setCurrentHour(hourFrom);
        fromPicker.setCurrentMinute(minuteFrom);

        int hourTo = savedInstanceState.getInt(TIME_PICKER_HOUR_TO);
        int minuteTo = savedInstanceState.getInt(TIME_PICKER_MINUTE_TO);
        toPicker.setIs24HourView(true);
        toPicker.setCurrentHour(hourTo);
        toPicker.setCurrentMinute(minuteTo);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The values are added to the state the base class saved, so super.onRestoreInstanceState
        // still restores the rest.
        Bundle state = super.onSaveInstanceState();
        state.putInt(TIME_PICKER_HOUR_FROM, fromPicker.getCurrentHour());
        state.putInt(TIME_PICKER_MINUTE_FROM, fromPicker.getCurrentMinute());

        state.putInt(TIME_PICKER_HOUR_TO, toPicker.getCurrentHour());
        state.putInt(TIME_PICKER_MINUTE_TO, toPicker.getCurrentMinute());
        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
