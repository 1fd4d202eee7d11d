/*
 * Follows a single-day xlsx export: progress counts move the progress bar, and the end signal
 * hides the bar and passes the finished file to the dialog for reporting or mailing.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;
import android.widget.ProgressBar;

import com.jalmeno.kokotime_recorder.data.MailExporter;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.File;

class DailyExportCallback implements MailExporter.ExportCallback{
final ExportTask task;
final File target;
final ProgressBar bar;

DailyExportCallback(final ExportTask task,final ProgressBar bar,final File target) {
    this.task = task;
    this.target = target;
    this.bar = bar;
}

@Override
public void onExportResult(final int iCount, final int errCode) {
    // An iCount of -1 marks the end. The file sent is target's path with ".xlsx" appended, because
    // ExportTask creates target without an extension.
    if(iCount == -1){
        // プログレスを消す
    bar.setVisibility(View.GONE);
    // xlsxを送信する
    File xlsxFile = new File(target.getAbsolutePath() + ".xlsx");
    task.dialog.showSendResult(errCode,xlsxFile, task.view);
    }else{
        AppUtil.logDebug("SendLogByMail", "Export Progress:" + iCount);
        bar.setProgress(iCount);
    }
}
}
