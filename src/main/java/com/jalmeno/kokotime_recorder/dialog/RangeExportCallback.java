/*
 * Follows a multi-day xlsx export the same way as the daily case: progress values move the bar,
 * and the end signal hides it and passes the finished file to the dialog.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;
import android.widget.ProgressBar;

import com.jalmeno.kokotime_recorder.data.MailExporter;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.File;

class RangeExportCallback implements MailExporter.ExportCallback{
final ExportTask task;
final File target;
final ProgressBar bar;

RangeExportCallback(final ExportTask task,final ProgressBar bar,final File target) {
    this.task = task;
    this.target = target;
    this.bar = bar;
}

@Override
public void onExportResult(final int iCount, final int errCode) {
    // -1 means the export has finished. The file sent is target with ".xlsx" appended, because
    // ExportTask names the base file without an extension.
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
