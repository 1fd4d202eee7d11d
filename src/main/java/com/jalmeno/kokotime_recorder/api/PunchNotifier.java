package com.jalmeno.kokotime_recorder.api;

import android.content.Context;
import android.os.Environment;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.MailBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import twitter.TwitterClient;

/**
 * Punch notifications: mails (through the mail proxy) and tweets, queued and sent one by one by a
 * background thread. The build*Text methods make their texts; "time" is the punch just recorded and
 * "oldTime" the earlier punch it replaced.
 */
public class PunchNotifier {
    private static final String TAG = "PunchNotifier";
    // mail proxy "typ" of a punch notification
    private static final int MAIL_TYPE = 3;

    private static PunchNotifier instance;
    private final Context context;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    private PunchNotifier(Context context) {
        this.context = context;
    }

    public static synchronized void startSender(Context context) {
        if (null != instance) {
            return;
        }
        instance = new PunchNotifier(context);
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        instance.queue.take().run();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Throwable e) {
                        AppUtil.logException(e);
                    }
                }
            }
        }, TAG);
        sender.setDaemon(true);
        sender.start();
    }

    public static PunchNotifier getInstance() {
        return instance;
    }

    public void queueMail(final String text, final String type, final String to, final String from) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    MailBuilder builder = new MailBuilder(context.getResources());
                    builder.setFrom("mail@sender.example", from);
                    builder.setRecipient(to, null);
                    builder.setSubject(context.getString(R.string.app_name_for_mail));
                    builder.setMailText(text, type);
                    AppUtil.logDebug(TAG, "mail to " + to + ": " + builder.sendMail(context.getResources(), MAIL_TYPE));
                } catch (Exception e) {
                    AppUtil.logException(e);
                }
            }
        });
    }

    /** file is the photo's path under the pictures folder; the photo is saved just after the punch, so it is awaited up to 3 s, then left out. */
    public void queueTweet(final String token, final String secret, final String msg, final String file) {
        queue.add(new Runnable() {
            @Override
            public void run() {
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file);
                try {
                    for (int i = 0; i < 30 && !photo.isFile(); i++) Thread.sleep(100);
                    long id = new TwitterClient(token, secret).updateStatus(msg, photo.isFile() ? photo : null);
                    AppUtil.logDebug(TAG, "tweet " + id);
                } catch (Exception e) {
                    AppUtil.logException(e);
                }
            }
        });
    }

    private static String formatTime(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(time));
    }

    private static String formatHourMinute(long time) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
    }

    public static String buildNormalMailText(long time, String punchName) {
        return punchName + " " + formatTime(time);
    }

    public static String buildDuplicateMailText(long time, long oldTime, String punchName) {
        return buildNormalMailText(time, punchName) + " (replaces " + formatHourMinute(oldTime) + ")";
    }

    public static String buildTweetNormalText(long time, String punchName, String name) {
        return name + " " + buildNormalMailText(time, punchName);
    }

    public static String buildTweetDuplicateText(long time, long oldTime, String punchName, String name) {
        return name + " " + buildDuplicateMailText(time, oldTime, punchName);
    }

    public static String buildDbErrorNormalText(long time, String punchName, String name) {
        return "Failed to save the punch: " + buildTweetNormalText(time, punchName, name);
    }

    public static String buildDuplicateDbErrorText(long time, long oldTime, String punchName, String name) {
        return "Failed to save the punch: " + buildTweetDuplicateText(time, oldTime, punchName, name);
    }
}
