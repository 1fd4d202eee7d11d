/*
 * Runs CSV and Excel exports on a single background thread, so exports queue and run in call
 * order. Each export's return value goes back to the caller through DialogHelper. init creates the
 * shared instance once, and getInstance returns null before that.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MailExporter {

    public interface ExportCallback {
        void onExportResult(int lockTimeMs, int startTimeMs);
    }

    private static MailExporter instance;
    public ExecutorService executor;

    private MailExporter() {
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * A second call keeps the existing instance and executor.
     */
    public static void init() {
        if (instance == null) instance = new MailExporter();
    }

    public static MailExporter getInstance() {
        return instance;
    }

    /**
     * Results always arrive as onExportResult(-1, result): the first argument is fixed at -1 and
     * the second carries the exporter's return value.
     */
    private void postResult(final int result, final ExportCallback callback) {
        DialogHelper.getInstance().post(new Runnable() {
            public void run() {
                callback.onExportResult(-1, result);
            }
        });
    }

    /**
     * A new CsvExporter is created for each call, so exports share no exporter state.
     */
    public void exportCsv(final File outputFile, final long start, final long end, final ExportCallback callback) {
        executor.execute(new Runnable() {
            public void run() {
                CsvExporter csv = new CsvExporter();
                final int result = csv.export(outputFile, start, end, false);
                postResult(result, callback);
            }
        });
    }

    /**
     * The callback is passed to exportSingle and also to postResult, which posts the count after
     * exportSingle returns.
     */
    public void exportXlsx(final File outputFile, final long time, final ExportCallback callback) {
        AppUtil.logDebug("MailSendOperation", "exportRangeExcelMail:" + outputFile.getAbsolutePath());

        executor.execute(new Runnable() {
            public void run() {
                ExcelLogExporter excel = new ExcelLogExporter();
                int singleCount = excel.exportSingle(outputFile, time, callback);
                postResult(singleCount, callback);
            }
        });
    }

    /**
     * Same as exportXlsx, but covers a start and end time through exportRange.
     */
    public void exportXlsxRange(final File outputFile, final long startTime, final long endTime, final ExportCallback callback) {
        AppUtil.logDebug("MailSendOperation", "exportRangeExcelMail:" + outputFile.getAbsolutePath());

        executor.execute(new Runnable() {
            public void run() {
                ExcelLogExporter excel = new ExcelLogExporter();
                int rangeCount = excel.exportRange(outputFile, startTime, endTime, callback);
                postResult(rangeCount, callback);
            }
        });
    }
}
