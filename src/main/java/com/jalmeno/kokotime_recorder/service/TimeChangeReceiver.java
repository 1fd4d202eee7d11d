package com.jalmeno.kokotime_recorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalmeno.kokotime_recorder.R;

/**
 * Reports a change of the system date, time or time zone as R.id.ON_CHANGE_SYSTIME.
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    public interface TimeChangeListener {
        void onTimeChange(int action);
    }

    private final TimeChangeListener listener;

    public TimeChangeReceiver(TimeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            listener.onTimeChange(R.id.ON_CHANGE_SYSTIME);
        }
    }
}
