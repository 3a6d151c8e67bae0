package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;

/** Notification and foreground-service calls on API 26 and later. */
public final class j_2 {
  private j_2() {}

  public static void t(Context context, Intent intent) {
    context.startForegroundService(intent);
  }

  public static NotificationChannel c(int importance, String id, String name) {
    return new NotificationChannel(id, name, importance);
  }

  public static Notification.Builder b(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  /** The setting that every channel of the app gets. */
  public static void l(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  /** The call channel's own setting: shown in full on the lock screen. */
  public static void z(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }

  public static void D() {}
}
