package com.jalmeno.kokotime_recorder.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Hour and minute picker whose hours may run past 23 (setRange), so a working day starting at 5
 * can pick 26:30. The delete button is shown only when asked for.
 */
public class CustomTimeDialog extends AlertDialog {

    public interface TimeDialogListener {
        void onDelete();

        void onTimeSet(int hour, int minute);
    }

    private final NumberPicker hourPicker;
    private final int hour;

    public CustomTimeDialog(Context context, final TimeDialogListener listener, int hour, int minute, boolean showDelete) {
        super(context);
        this.hour = hour;
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        };
        hourPicker = new NumberPicker(context);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(hour);
        hourPicker.setFormatter(twoDigits);
        final NumberPicker minutePicker = new NumberPicker(context);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);
        minutePicker.setFormatter(twoDigits);
        TextView colon = new TextView(context);
        colon.setText(":");
        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(hourPicker);
        pickers.addView(colon);
        pickers.addView(minutePicker);
        setView(pickers);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onTimeSet(hourPicker.getValue(), minutePicker.getValue());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        if (showDelete) {
            setButton(BUTTON_NEUTRAL, "削除", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDelete();
                }
            });
        }
    }

    /**
     * Limits the hour picker to min..max; an hour before min is shown a day later (2 becomes 26).
     */
    public void setRange(int min, int max) {
        hourPicker.setMaxValue(max);
        hourPicker.setMinValue(min);
        hourPicker.setValue(hour < min ? hour + 24 : hour);
    }
}
