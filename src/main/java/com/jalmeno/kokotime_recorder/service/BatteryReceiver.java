package com.jalmeno.kokotime_recorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Hands the status, level and plug state of each battery broadcast to its listener.
 */
public class BatteryReceiver extends BroadcastReceiver {

    public interface BatteryListener {
        void onBatteryChanged(int status, int level, int plugged);
    }

    private final BatteryListener listener;

    public BatteryReceiver(BatteryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            listener.onBatteryChanged(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
        }
    }
}
