/*
 * Works out the date range for the dialog's range mode, picks CSV or xlsx from the on-screen radio
 * button, and starts the matching MailExporter export. The callback it passes later hands the file
 * back to SendLogDialog.showSendResult. It reads rangeMode and selectedDate from the dialog when
 * it runs, not when it is built. SendLogDialog.startExport posts it on the processing view, which
 * it passes on so the result handling can hide that view.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.MailExporter;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.File;
import java.util.Calendar;

class ExportTask implements Runnable{
    final SendLogDialog dialog;
    final View view;
    
    ExportTask(final SendLogDialog dialog, final View view){
        this.dialog = dialog;
        this.view = view;
    }
    
    @Override
    public void run() {
        // sender ends up holding the range start. In day mode that is the selected date itself, so
        // start and end are equal.
        Calendar sender = Calendar.getInstance();
        // date becomes the key part of the file name: one key in day mode, or "start-end" for the
        // range modes.
        String date = "";
        if(dialog.rangeMode == 0) {
            sender.setTimeInMillis(dialog.selectedDate);
            date = AppUtil.getDateKey(dialog.selectedDate, 0);
        }
        else if(1 == dialog.rangeMode) {
            // Week mode goes back six days, so the range covers seven days inclusive; for example,
            // a selected 14th gives the 8th to the 14th.
            sender.setTimeInMillis(dialog.selectedDate - 6L * 24 * 60 * 60 * 1000);
            date = AppUtil.getDateKey(sender.getTimeInMillis(),0) + "-" + AppUtil.getDateKey(dialog.selectedDate,0);
        }
        else if(2 == dialog.rangeMode) {
            // 開始日を得る
            sender.setTimeInMillis(AppUtil.getPeriodStart(dialog.selectedDate));
            // Month mode starts at whatever AppUtil.getPeriodStart returns for the selected date.
            date = AppUtil.getDateKey(sender.getTimeInMillis(),0) + "-" + AppUtil.getDateKey(dialog.selectedDate,0);
        }
        else if(3 == dialog.rangeMode) {
            // Two-week mode goes back 13 days, covering 14 days inclusive; for example, a selected
            // 14th gives the 1st to the 14th.
            sender.setTimeInMillis(dialog.selectedDate - 13L * 24 * 60 * 60 * 1000);
            date = AppUtil.getDateKey(sender.getTimeInMillis(),0) + "-" + AppUtil.getDateKey(dialog.selectedDate,0);
        }
        
        // CSVか？
        boolean bCsv = ((RadioGroup) MainActivity.getInstance().findViewById(R.id.SendDataByMail)
                .findViewById(R.id.radioDataTypeSelect)).getCheckedRadioButtonId() == R.id.dataTypeCsv;
        // エクスポートタスクを開始
        String logPath =
                Environment.getDataDirectory().getPath() +
                    "/data/" + MainActivity.getInstance().getPackageName() + "/";
        // bCsv reflects the radio group as checked when the task ran, not the saved preference.
        // CSV uses one export call for every range mode.
        if(bCsv) {
            File csv = new File(logPath + "log-" + date + ".csv");
            MailExporter.getInstance().exportCsv(csv, sender.getTimeInMillis(), dialog.selectedDate, new CsvExportCallback(this,csv));
        }
        else {
            // The xlsx base path has no extension; the callbacks add ".xlsx" when they hand the
            // file on.
            File attachedFile = new File(logPath + "log-" + date);
            // The bar is shown here and hidden by the callback once the export reports its end.
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressExport);
            progress.setVisibility(View.VISIBLE);
            // Day mode uses the single-date export; every other mode exports from the computed
            // start to the selected date.
            if(dialog.rangeMode == 0) {
                MailExporter.getInstance().exportXlsx(attachedFile, dialog.selectedDate, new DailyExportCallback(this,progress,attachedFile));
            }
            else {
                MailExporter.getInstance().exportXlsxRange(attachedFile, sender.getTimeInMillis(),
                        dialog.selectedDate, new RangeExportCallback(this,progress,attachedFile));
            }
        }
    }
}
