/*
 * Exports punch records for a date range to a CSV file and returns the record count, 0 when there
 * is nothing to write (the file is left untouched), or -1 on failure. export turns the millisecond
 * range into day numbers, queryRecords loads the matching rows into the shared records field, and
 * exportFile picks one of two writers. If a CsvLayout is configured, writeFormatted emits up to
 * ten layout-driven columns through buildColumnHeader and buildRow. Otherwise, writeRaw emits
 * fixed name, option, date and six punch-time columns under buildFixedHeader. Both writers open
 * the file in append mode and end every line with CRLF.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CsvExporter {
    private static final String TAG = "ExportCsv";
    /**
     * Filled only by queryRecords and read by both writers, so export must query before writing;
     * null means the query returned no list.
     */
    private List<Employee> records = null;

    /**
     * Formats a millisecond timestamp with a SimpleDateFormat pattern; any failure, such as an
     * invalid pattern, is logged and yields an empty string so one bad column does not abort the
     * export.
     */
    private static String formatDate(long date, String fmt) {
        String output = "";
        try {
            Date dt = new Date(date);
            SimpleDateFormat sdf = new SimpleDateFormat(fmt);
            output = sdf.format(dt);
        } catch (Throwable ex) {
            AppUtil.logException(ex);
        }
        return output;
    }

    /**
     * Walks the ten layout slots and keeps the title of every slot whose source is set, putting
     * the separator only between kept titles, so two set slots give "A<sep>B" with no leading or
     * trailing separator.
     */
    private static String buildColumnHeader(CsvLayout layout) {
        StringBuffer sb = new StringBuffer();
        boolean isFirst = true;
        for (int i = 0; i < 10; i++) {
            if (!layout.isSourceUnset(i)) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(layout.getSeparator());
                }
                sb.append(layout.getTitle(i));

            }
        }
        sb.append("\r\n");
        return sb.toString();

    }

    /**
     * Builds one CSV line by checking each of the ten slot sources in turn; a slot is skipped
     * entirely when CsvLayout.isTypeX is true, and otherwise adds a separator before every kept
     * column but the first.
     */
    private static String buildRow(CsvLayout layout, Employee record) {
        StringBuffer sb = new StringBuffer();
        boolean isFirst = true;
        for (int i = 0; i < 10; i++) {
            String source = layout.getSource(i);
            if (!CsvLayout.isTypeX(source)) {
                if (!isFirst) {
                    sb.append(layout.getSeparator());
                } else {
                    isFirst = false;
                }
                if (CsvLayout.isTypeB(source)) {
                    sb.append(" ");
                } else if (CsvLayout.isTypeN(source)) {
                    sb.append(record.getName());
                } else if (CsvLayout.isTypeO(source)) {
                    String s = record.getOption();
                    if (s == null) s = "";
                    sb.append(s);
                } else if (CsvLayout.isTypeD(source)) {
                    // Expects the punch date as an eight-digit yyyyMMdd number, split at positions
                    // 0-4, 4-6 and 6-8; a month of 03 becomes 2 because Calendar months start at
                    // 0.
                    String day = String.valueOf(record.getPunchDate());
                    //yyyyMMdd
                    Calendar cl = Calendar.getInstance();
                    // Starting from time 0 makes fields that are not set below, such as seconds
                    // and milliseconds, come from a fixed instant instead of the current moment.
                    cl.setTimeInMillis(0L);
                    int yy = AppUtil.parseIntSafe(day.substring(0, 4));
                    int mm = AppUtil.parseIntSafe(day.substring(4, 6)) - 1;
                    int dd = AppUtil.parseIntSafe(day.substring(6, 8));
                    cl.set(Calendar.YEAR, yy);
                    cl.set(Calendar.MONTH, mm);
                    cl.set(Calendar.DATE, dd);
                    cl.set(Calendar.HOUR_OF_DAY, 0);
                    cl.set(Calendar.MINUTE, 0);
                    long date = cl.getTimeInMillis();
                    String fmt = layout.getFormat(i);
                    String dstr = formatDate(date, fmt);
                    sb.append(dstr);
                } else {
                    // punch time column, numbered from 1 to 6
                    int pos = CsvLayout.parseValue(source);
                    if (pos <= 0 || pos > 6) {
                        // out of range: the column stays empty
                    } else {
                        // Converts the 1-based slot value to the 0-based index getPunchTime takes,
                        // so source value 1 reads punch 0.
                        pos--;
                        long time = record.getPunchTime(pos);
                        // A zero or negative time means the punch is absent and leaves the cell
                        // empty. Unlike date columns, an empty format falls back to an ISO-like
                        // date-and-time pattern.
                        if (time > 0L) {
                            String fmt = layout.getFormat(i);
                            if (fmt.length() == 0) fmt = "yyyy-MM-dd'T'HH:mm";
                            String dstr = formatDate(time, fmt);
                            sb.append(dstr);
                        }

                    }
                }
            }
        }
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Builds the header for the raw writer: three fixed titles from string resources for name,
     * option and date, then each punch title, all comma-separated.
     */
    private static String buildFixedHeader(String[] titles) {
        StringBuffer sb = new StringBuffer();
        sb.append(AppPrefs.getInstance().getStringById(R.string.userName));
        sb.append(",");
        sb.append(AppPrefs.getInstance().getStringById(R.string.userOpt));
        sb.append(",");
        sb.append(AppPrefs.getInstance().getStringById(R.string.dialog_admin_log_mail_date));

        for (int i = 0; i < titles.length; i++) {
            sb.append(",");
            sb.append(titles[i]);

        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Reads from the subscription database when subscriptions are enabled and from the plain
     * database otherwise; from and to are day numbers, not milliseconds.
     */
    private void queryRecords(int from, int to) {
        KokoTimeDatabase db = AppPrefs.getInstance().isSubscriptionEnabled() ? new SubsDatabase(AppPrefs.getInstance().getContext()) : new KokoTimeDatabase(AppPrefs.getInstance().getContext());
        AppUtil.logDebug(TAG, "Query Date from:" + from + " to:" + to);
        records = db.selectEmployeesByDateRange(from, to);
    }

    /**
     * Writes the layout header and then one formatted row per record. Returns false if the file
     * cannot be opened, the encoding is unknown, or writing or closing fails.
     */
    private boolean writeFormatted(CsvLayout layout, File file, String charEncode) {
        boolean isSuccess = true;
        String fn = file.getAbsolutePath();
        AppUtil.logDebug(TAG, "File:" + fn);
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        PrintWriter pw = null;

        try {
            // The true flag appends to an existing file instead of truncating it.
            fos = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(fos, charEncode);
            pw = new PrintWriter(osw);

            pw.write(buildColumnHeader(layout));

            for (int i = 0; i < records.size(); i++) {
                pw.write(buildRow(layout, records.get(i)));
            }
            // PrintWriter swallows write errors, so checkError after close is the only way a
            // failed write turns into a false result.
            pw.close();
            if (pw.checkError()) isSuccess = false;
            osw.close();
            // Nulling each closed stream keeps the finally block from closing it a second time on
            // the success path.
            osw = null;
            fos.close();
            fos = null;
            AppUtil.logDebug(TAG, "write complete");
        } catch (FileNotFoundException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } catch (UnsupportedEncodingException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } catch (IOException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } finally {
            if (pw != null) pw.close();
            if (osw != null) {
                try {
                    osw.close();
                } catch (Exception ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
        return isSuccess;

    }

    /**
     * Writes the fixed header, then one line per record: name, option (empty when null), the date
     * as yyyy-MM-dd cut from the yyyyMMdd number, and six punch columns. The result and stream
     * handling match writeFormatted.
     */
    private boolean writeRaw(String header, File file, String charEncode) {
        boolean isSuccess = true;
        String fn = file.getAbsolutePath();
        AppUtil.logDebug(TAG, "File:" + fn);

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        PrintWriter pw = null;

        try {
            fos = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(fos, charEncode);
            pw = new PrintWriter(osw);
            pw.write(header);

            for (int i = 0; i < records.size(); i++) {
                StringBuffer sb = new StringBuffer();
                Employee rd = records.get(i);
                sb.append(rd.getName());
                sb.append(",");
                String s = rd.getOption();
                if (s == null) s = "";

                sb.append(s);
                sb.append(",");
                String day = String.valueOf(rd.getPunchDate());
                sb.append(day.substring(0, 4));
                sb.append("-");
                sb.append(day.substring(4, 6));
                sb.append("-");
                sb.append(day.substring(6, 8));


                // Each row always gets exactly six punch cells; a time of 0 leaves its cell empty
                // but keeps the comma, so columns stay aligned.
                for (int j = 0; j < 6; j++) {
                    long time = rd.getPunchTime(j);
                    sb.append(",");
                    if (0L != time) {
                        sb.append(AppUtil.formatDateTime(time));
                    }
                }
                sb.append("\r\n");
                pw.write(sb.toString());

            }
            pw.close();
            if (pw.checkError()) isSuccess = false;
            osw.close();
            osw = null;
            fos.close();
            fos = null;
            AppUtil.logDebug(TAG, "write complete");
        } catch (FileNotFoundException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } catch (UnsupportedEncodingException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } catch (IOException ex) {
            isSuccess = false;
            AppUtil.logException(ex);
        } finally {
            if (pw != null) pw.close();
            if (osw != null) {
                try {
                    osw.close();
                } catch (Exception ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
        return isSuccess;

    }

    /**
     * Uses the formatted writer when the JSON layout has at least one set slot, and falls back to
     * the raw writer with the fixed header otherwise.
     */
    private boolean exportFile(String json, String header, File file, String charEncode) {
        CsvLayout layout = new CsvLayout();
        layout.loadJson(json);
        if (!layout.isAllUnset()) {
            return writeFormatted(layout, file, charEncode);
        } else {

            return writeRaw(header, file, charEncode);

        }
    }

    /**
     * from and to are milliseconds turned into day numbers. isRaw passes an empty string instead
     * of the organization's stored export format. On a failed write the partly written file is
     * deleted and -1 is returned.
     */
    public int export(File file, long from, long to, boolean isRaw) {
        int result = 0;

        int dfrom = AppUtil.getDayNumber(from, 0);
        int dto = AppUtil.getDayNumber(to, 0);

        Organization org = Organization.load(AppPrefs.getInstance().getContext());
        String json;
        if (isRaw) {
            json = "";

        } else {
            json = org.getCsvExportFormat();
        }
        String[] titles = Organization.getInstance().getPunchNames();

        String header = buildFixedHeader(titles);
        queryRecords(dfrom, dto);

        if (records == null) {
            result = -1;
        } else {
            if (records.size() > 0) {
                String code;
                // Japanese locale output is encoded as Windows31J, and every other locale as
                // UTF-8.
                if (AppPrefs.getInstance().isLocale(Locale.JAPAN)) {
                    code = "Windows31J";

                } else {
                    code = "UTF-8";
                }

                boolean success = exportFile(json, header, file, code);
                if (!success) {
                    result = -1;
                    file.delete();
                } else {
                    result = records.size();
                }
            }
        }
        AppUtil.logDebug(TAG, "Export Done:" + result);
        return result;

    }
}
