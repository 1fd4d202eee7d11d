package com.jalmeno.kokotime_recorder.api;

import android.content.Context;
import android.text.format.DateUtils;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.MailExporter;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.MailBuilder;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 * Scheduled log mail: for each period due today (the day, week, two weeks or month ending
 * yesterday) exports the log as CSV (format 0) or xlsx and mails it to the configured address.
 * Each period reports 1 when mailed, 0 when not due or empty, -1 on failure.
 */
public class LogExportMailer implements Runnable {

    public interface ExportListener {
        void onExportFinished(int isSendDay, int isSendWeek, int isSendBiWeek, int isSendMonth);
    }

    private static final long DAY = 24L * 60 * 60 * 1000;
    // monthly setting index 0-5 -> day of month; 6 is none
    private static final int[] MONTH_DAYS = {1, 6, 11, 16, 21, 26};
    // by mode: 0 day, 1 week, 2 month, 3 two weeks (as SendLogDialog)
    private static final int[] MAIL_TYPES = {4, 5, 6, 5};
    private static final int[] SUBJECTS = {R.string.dialog_admin_log_mail_subject_daily, R.string.dialog_admin_log_mail_subject_weekly, R.string.dialog_admin_log_mail_subject_monthly, R.string.dialog_admin_log_mail_subject_weekly};
    private static final int[] TEXTS = {R.string.dialog_admin_log_mail_text_daily, R.string.dialog_admin_log_mail_text_weekly, R.string.dialog_admin_log_mail_text_monthly, R.string.dialog_admin_log_mail_text_weekly};

    private final String address;
    private final int format, daily, weekly, biweekly, monthly;
    private final String password;
    private final String recipientName;
    private final boolean lockPassword;
    private final Context context;
    private final ExportListener listener;

    public LogExportMailer(String address, int format, int daily, int weekly, int biweekly, int monthly, String password, String recipientName, boolean lockPassword, Context context, ExportListener listener) {
        this.address = address;
        this.format = format;
        this.daily = daily;
        this.weekly = weekly;
        this.biweekly = biweekly;
        this.monthly = monthly;
        this.password = password;
        this.recipientName = recipientName;
        this.lockPassword = lockPassword;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        Calendar today = Calendar.getInstance();
        Calendar end = (Calendar) today.clone();
        end.add(Calendar.DAY_OF_MONTH, -1);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        long last = end.getTimeInMillis();
        // weekly 0-6 is Sunday to Saturday, 7 none; biweekly 0 every week, 1 even weeks, 2 odd weeks
        boolean weekDue = weekly == today.get(Calendar.DAY_OF_WEEK) - 1;
        boolean evenWeek = today.get(Calendar.WEEK_OF_YEAR) % 2 == 0;

        int day = (0 == daily) ? send(0, last, last) : 0;
        int week = (weekDue && 0 == biweekly) ? send(1, last - 6 * DAY, last) : 0;
        int biWeek = (weekDue && 0 != biweekly && evenWeek == (1 == biweekly)) ? send(3, last - 13 * DAY, last) : 0;
        int month = (monthly < MONTH_DAYS.length && today.get(Calendar.DAY_OF_MONTH) == MONTH_DAYS[monthly]) ? send(2, AppUtil.getPeriodStart(last), last) : 0;

        if (listener != null) {
            listener.onExportFinished(day, week, biWeek, month);
        }
    }

    private int send(int mode, long start, long end) {
        String date = (0 == mode) ? AppUtil.getDateKey(end, 0) : AppUtil.getDateKey(start, 0) + "-" + AppUtil.getDateKey(end, 0);
        File file = new File(context.getFilesDir(), "log-" + date + ((0 == format) ? ".csv" : ""));
        final int[] result = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        MailExporter.ExportCallback callback = new MailExporter.ExportCallback() {
            @Override
            public void onExportResult(int count, int code) {
                // -1 marks the end of the export; other counts are progress
                if (-1 == count) {
                    result[0] = code;
                    done.countDown();
                }
            }
        };
        if (0 == format) {
            MailExporter.getInstance().exportCsv(file, start, end, callback);
        } else if (0 == mode) {
            MailExporter.getInstance().exportXlsx(file, end, callback);
        } else {
            MailExporter.getInstance().exportXlsxRange(file, start, end, callback);
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            return -1;
        }
        if (0 != format) {
            file = new File(file.getAbsolutePath() + ".xlsx");
        }
        AppUtil.logDebug("LogExportMailer", "export " + file.getName() + ":" + result[0]);
        try {
            if (result[0] <= 0) {
                return (result[0] < 0) ? -1 : 0;
            }
            String range = formatDate(end);
            if (0 != mode) {
                range = formatDate(start) + " - " + range;
            }
            String text = context.getString(TEXTS[mode], range);
            if (lockPassword) {
                text += context.getString(R.string.dialog_admin_log_mail_lock_password);
            }
            MailBuilder builder = new MailBuilder(context.getResources());
            builder.setFrom("mail@sender.example", context.getString(R.string.app_name_for_mail));
            builder.setRecipient(address, recipientName);
            builder.setSubject(context.getString(SUBJECTS[mode], recipientName));
            builder.setMailText(text, "text/plain");
            builder.attachFile(file, file.getName() + ".zip", password, lockPassword);
            return builder.sendMail(context.getResources(), MAIL_TYPES[mode]).startsWith("{\"RESULT\":0}") ? 1 : -1;
        } catch (Exception e) {
            AppUtil.logException(e);
            return -1;
        } finally {
            file.delete();
        }
    }

    private String formatDate(long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
    }
}
