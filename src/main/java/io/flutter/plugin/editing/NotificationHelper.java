/*
 * Gathers the API 26+ notification and foreground-service calls in one class, so callers reach
 * them only behind a version check. NithForegroundService uses the channel and builder factories.
 * The two channel settings are kept separate: every channel gets vibration, while only the call
 * channel is also made public on the lock screen.
 */
package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;

/** Notification and foreground-service calls on API 26 and later. */
public final class NotificationHelper {
  private NotificationHelper() {}

  public static void startForegroundService(Context context, Intent intent) {
    context.startForegroundService(intent);
  }

  public static NotificationChannel newNotificationChannel(int importance, String id, String name) {
    // The argument order differs: importance comes first here but last in the NotificationChannel
    // constructor.
    return new NotificationChannel(id, name, importance);
  }

  public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  /** The setting that every channel of the app gets. */
  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  /** The call channel's own setting: shown in full on the lock screen. */
  public static void showOnLockScreen(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }
}
