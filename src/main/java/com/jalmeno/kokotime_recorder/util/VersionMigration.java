/*
 * Runs a one-time data step on a background thread. When the stored app version is below 49, it
 * initializes AsyncDatabase and checks its connection. Once the check reports back, it calls
 * setAppVersion whatever the result, so later launches skip the step.
 */
package com.jalmeno.kokotime_recorder.util;

import android.content.Context;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;

public class VersionMigration {
    public static void migrateIfNeeded(Context context) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (KokotimeRecorderApplication.getAppVersion() < 49) {

                    AsyncDatabase.init(context.getApplicationContext(), false);
                    AsyncDatabase.getInstance().checkConnection(new AsyncDatabase.BooleanCallback() {
                        @Override
                        public void onResult(boolean ret) {

                            KokotimeRecorderApplication.setAppVersion();
                        }
                    });
                }
            }
        });

        thread.start();
    }
}
