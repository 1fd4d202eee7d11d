/*
 * Edits a holiday bit mask with seven weekday checkboxes and a national-holiday checkbox, and
 * reports the combined mask through OnWeeklyHolidaySetListener when OK is pressed. The constructor
 * splits the given mask into the weekday bits and the 0x100 bit. getWeeklyHolidayBits and
 * setWeeklyHolidayBits convert between the weekday boxes and the low seven bits, and submit adds
 * 0x100 back when the national-holiday box is checked. The save and restore hooks keep the two
 * parts under separate keys.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.jalmeno.kokotime_recorder.R;

import java.util.Locale;

// Bits: Sunday = 0x01, Monday = 0x02 ... Saturday = 0x40, national holidays = 0x100
public class WeeklyHolidayDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnWeeklyHolidaySetListener {
        /**
         * checkbox_bits holds only bits 0x01 to 0x40 and 0x100; any other bit from the
         * constructor's input is dropped.
         */
        void onHolidaySet(int checkbox_bits);
    }

    /**
     * All eight boxes are looked up once in the constructor and read or written by the helpers
     * below.
     */
    private final CheckBox mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, sundayBox, nationalHolidayBox;
    private final WeeklyHolidayDialog.OnWeeklyHolidaySetListener listener;


    public WeeklyHolidayDialog(Context context, WeeklyHolidayDialog.OnWeeklyHolidaySetListener listener, int checkbox_bits) {

        super(context, 0);

        this.listener = listener;

        setIcon(0);
        setTitle(context.getResources().getString(R.string.view_config_organization_regular_holiday_setting));
        setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.dialog_button_positive), this);
        setButton(BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_button_negative), this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.organization_update_weekly_holiday, null);
        setView(view);

        this.sundayBox = (CheckBox) view.findViewById(R.id.chkBoxSun);
        this.mondayBox = (CheckBox) view.findViewById(R.id.chkBoxMon);
        this.tuesdayBox = (CheckBox) view.findViewById(R.id.chkBoxTue);
        this.wednesdayBox = (CheckBox) view.findViewById(R.id.chkBoxWed);
        this.thursdayBox = (CheckBox) view.findViewById(R.id.chkBoxThu);
        this.fridayBox = (CheckBox) view.findViewById(R.id.chkBoxFri);
        this.saturdayBox = (CheckBox) view.findViewById(R.id.chkBoxSat);
        this.nationalHolidayBox = (CheckBox) view.findViewById(R.id.chkNationalHoliday);

        Locale locale = getContext().getResources().getConfiguration().locale;
        // The national-holiday box is shown only for the Japan locale. Elsewhere it is hidden but
        // is still checked from the input's 0x100 bit, so submit keeps that bit as it was.
        if(locale.equals(Locale.JAPAN)) {
            this.nationalHolidayBox.setVisibility(View.VISIBLE);
        }
        else {
            this.nationalHolidayBox.setVisibility(View.GONE);
        }

        // 0x7f masks the seven weekday bits. For input 0x141, the Sunday and Saturday boxes and
        // the national-holiday box end up checked.
        this.setWeeklyHolidayBits(checkbox_bits & 0x7f);
        this.nationalHolidayBox.setChecked((checkbox_bits & 0x100) != 0);
    }

    private int getWeeklyHolidayBits() {

        // Each bit is added at most once, so the sum equals a bitwise OR and stays within 0 to
        // 0x7f. With Saturday and Sunday checked, the result is 0x41.
        int checkbox_bits = 0;
        if (this.mondayBox.isChecked()) {
            checkbox_bits += 0x02;
        }

        if (this.tuesdayBox.isChecked()) {
            checkbox_bits += 0x04;
        }

        if (this.wednesdayBox.isChecked()) {
            checkbox_bits += 0x08;
        }

        if (this.thursdayBox.isChecked()) {
            checkbox_bits += 0x10;
        }

        if (this.fridayBox.isChecked()) {
            checkbox_bits += 0x20;
        }

        if (this.saturdayBox.isChecked()) {
            checkbox_bits += 0x40;
        }

        if (this.sundayBox.isChecked()) {
            checkbox_bits += 0x01;
        }

        return checkbox_bits;
    }

    /**
     * Sets every weekday box from its bit, so boxes whose bit is clear are unchecked rather than
     * left as they were.
     */
    private void setWeeklyHolidayBits(int checkbox_bits) {

        this.mondayBox.setChecked((checkbox_bits & 0x02) != 0);
        this.tuesdayBox.setChecked((checkbox_bits & 0x04) != 0);
        this.wednesdayBox.setChecked((checkbox_bits & 0x08) != 0);
        this.thursdayBox.setChecked((checkbox_bits & 0x10) != 0);
        this.fridayBox.setChecked((checkbox_bits & 0x20) != 0);
        this.saturdayBox.setChecked((checkbox_bits & 0x40) != 0);
        this.sundayBox.setChecked((checkbox_bits & 0x01) != 0);
    }

    private void submit() {

        if (this.listener != null) {
            int checkbox_bits = this.getWeeklyHolidayBits();
            if(this.nationalHolidayBox.isChecked()) {
                // The national-holiday bit is ORed on top of the weekday bits, for example turning
                // 0x41 into 0x141.
                checkbox_bits |= 0x100;
            }
            this.listener.onHolidaySet(checkbox_bits);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button skips submit, so the listener is not called.
        if (BUTTON_POSITIVE == which) {
            this.submit();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        int weekly_holiday = savedInstanceState.getInt("weekly_holiday");
        // The weekday bits and the national-holiday flag are restored from separate keys, matching
        // onSaveInstanceState.
        this.setWeeklyHolidayBits(weekly_holiday);
        this.nationalHolidayBox.setChecked(savedInstanceState.getBoolean("national_holiday"));
    }

    @Override
    public Bundle onSaveInstanceState() {

        Bundle state = super.onSaveInstanceState();
        state.putInt("weekly_holiday", this.getWeeklyHolidayBits());
        state.putBoolean("national_holiday", this.nationalHolidayBox.isChecked());

        return state;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
