/*
 * Builds the ongoing notification for the app's service, with a tap action that opens MainActivity
 * with the shutdown action set on its Intent. On Android 8 and later it first registers a channel
 * named after the app and keyed by the package name, then builds the notification with
 * NotificationCompat. Older versions use the platform Notification.Builder.
 */
package com.jalmeno.kokotime_recorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;

public class NotificationFactory {
    public static int notificationId = 842831;
    public NotificationFactory() {
    }

    // Notification の生成
    public static Notification buildNotification(Context context) {
        String appName = context.getApplicationContext().getResources().getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // MainActivity receives this action when the notification is tapped.
        notificationIntent.setAction("android.intent.action.ACTION_SHUTDOWN");
        // From API 31 the PendingIntent must also say whether it is mutable.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // for Android 8以降
            String notificationChannelId = context.getPackageName();
            // IMPORTANCE_NONE makes the channel silent. Creating a channel whose id already exists
            // does not add a duplicate, so this runs on every build without piling up channels.
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, appName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // Notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(appName)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);
            return builder.build();
        } else {
            // for Android 8未満
            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(appName);
            builder.setContentTitle(appName);
            builder.setContentText("JALMENO INC.");
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentIntent(pendingIntent);

            // getNotification is used for SDK 16 and below, and build above that.
            return Build.VERSION.SDK_INT > 16 ? builder.build() : builder.getNotification();
        }
    }
}
