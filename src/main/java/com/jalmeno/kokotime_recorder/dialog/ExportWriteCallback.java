/*
 * Writes the export file once the time entries arrive, after ExportCallback has fetched the
 * employees and the entries since its cutoff. It reads the target file from that callback. Each
 * employee and then each time entry becomes one line, built by
 * KokoTimeDatabase.buildPostDataInsert and passed through AesCrypto.encryptString with two fixed
 * string arguments. It ends the export by hiding the processing overlay and showing a success or
 * failure notice.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AesCrypto;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

class ExportWriteCallback implements AsyncDatabase.TimeEntryCallback {
    final ExportCallback exportCallback;
    /**
     * Raw list from ExportCallback; each element is cast to Employee while writing, so any other
     * element type ends in the failure notice.
     */
    final List employees;

    ExportWriteCallback(ExportCallback exportCallback, List employees) {
        this.exportCallback = exportCallback;
        this.employees = employees;
    }

    @Override
    public void onResult(List<DataItem> items) {
        PrintWriter os = null;
        try {
            os = new PrintWriter(new BufferedWriter(new FileWriter(exportCallback.file)));

            for (Object obj : employees)
            {
                os.println(AesCrypto.encryptString(
                        "export-secret-1.example",
                        "export-secret-2.example",
                        KokoTimeDatabase.buildPostDataInsert(((Employee) obj).buildRecordFor(0x0b))));
            }
            for (DataItem item : items) {
                item.toJson();
                os.println(AesCrypto.encryptString(
                        "export-secret-1.example",
                        "export-secret-2.example", KokoTimeDatabase.buildPostDataInsert(item)));
            }
            // PrintWriter swallows IOExceptions, so checking its error flag is the only way a
            // failed write reaches the catch block and the failure notice.
            if (os.checkError()) {
                throw new IOException("Export write failed");
            }

            MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
            DialogHelper.getInstance().showInfo("データをエクスポートしました。");
        } catch (Exception e) {
            AppUtil.logException(e);
            MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
            DialogHelper.getInstance().showInfo("データのエクスポートに失敗しました。");
        } finally {
            // Runs after both success and failure, so the writer is released on either path.
            AppUtil.closeQuietly(os);
        }
    }
}
