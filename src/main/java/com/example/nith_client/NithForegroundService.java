/*
 * Runs as a started foreground service. Each start command builds an ongoing, low-importance
 * notification whose text is the "phone" extra, then promotes the service with it. On API 26 and
 * later the channel is created first, and the builder is bound to it through NotificationHelper.
 * Older versions use the builder without a channel. Binding is refused by returning null.
 */
package com.example.nith_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import io.flutter.plugin.editing.NotificationHelper;

/** Keeps the app in the foreground with an ongoing notification that shows the user's phone. */
public final class NithForegroundService extends Service {
  public static final String CHANNEL_ID = "nith_foreground";
  public static final int NOTIFICATION_ID = 4106;

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service that the system restarts receives a null intent, so the text falls back to
    // an empty string instead of throwing.
    String phone = intent == null ? null : intent.getStringExtra("phone");
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= 26) {
      // This runs on every start; creating a channel with an id that already exists does not add a
      // second channel.
      getSystemService(NotificationManager.class)
          .createNotificationChannel(NotificationHelper.newNotificationChannel(
              NotificationManager.IMPORTANCE_LOW, CHANNEL_ID, "НИТЬ в фоне"));
      builder = NotificationHelper.newNotificationBuilder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    Notification notification = builder
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("НИТЬ")
        .setContentText(phone == null ? "" : phone)
        .setOngoing(true)
        .build();
    startForeground(NOTIFICATION_ID, notification);
    // START_STICKY asks the system to recreate the service after it is killed, which is why a null
    // intent has to be tolerated above.
    return START_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }
}
