package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Export step one. Once the employees are loaded, it fetches the time entries and hands both lists
 * to ExportWriteCallback.
 */
class ExportCallback implements AsyncDatabase.RecordListCallback {
    final File file;

    ExportCallback(SubscriptionDialog subscriptionDialog, File file) {
        this.file = file;
    }

    @Override
    public void onResult(List<Employee> employees) {
        // export time entries from two months back onwards
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2);
        // Packs year*10000 + month*100 + day (yyyyMMdd), with Calendar's zero-based month shifted
        // to 1-based. Month 3, day 15 adds 315.
        int minTime = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        AsyncDatabase.getInstance().getTimeList(minTime, new ExportWriteCallback(this, employees));
    }
}
