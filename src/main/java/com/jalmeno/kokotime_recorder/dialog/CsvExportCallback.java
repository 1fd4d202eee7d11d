/*
 * Hands the end of a CSV export to the log mail dialog, which either reports the error code or
 * mails the CSV file kept here.
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.data.MailExporter;

import java.io.File;

class CsvExportCallback implements MailExporter.ExportCallback
{
    final File file;
    final ExportTask task;
    CsvExportCallback(final ExportTask task,final File f){
        this.task = task;
        this.file = f;
    }
    
    /**
     * The count is ignored, so every call goes straight to showSendResult with the export's error
     * code.
     */
    @Override
    public void onExportResult(final int iCount, final int errCode) {
        // ここでメーラのお話
        task.dialog.showSendResult(errCode,file,task.view);
    }
}
