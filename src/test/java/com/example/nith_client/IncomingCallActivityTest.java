/*
 * Launches IncomingCallActivity under Robolectric with a full set of call extras. The tests check
 * the screen text, the looping ringtone, the repeating vibration and what each button does.
 * NithForegroundService is also started directly so its notification can be inspected. Layout
 * parts are reached by child index from the content view, so the tests rely on the order: kind,
 * title, then the button row.
 */
package com.example.nith_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import g4.ResultCallback;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The incoming call screen and the foreground service. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
  private static ActivityController<IncomingCallActivity> ring(boolean video, String title) {
    // The device's part: a default ringtone that the media player can play.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    // The payload extra's nested object carries the room that MainActivity later reports alongside
    // the call id.
    Intent intent = new Intent()
        .putExtra("nith_call_video", video)
        .putExtra("nith_call_title", title)
        .putExtra("nith_call_id", "c7")
        .putExtra("nith_chat_id", "chat")
        .putExtra("nith_call_from", "alice")
        .putExtra("nith_call_payload", "{\"payload\":{\"room\":\"r1\"}}");
    // setup() runs create, start and resume, so ringing has already begun when a test inspects it.
    return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
  }

  /** The kind, the title, then the row with reject and accept. */
  private static View part(IncomingCallActivity activity, int... path) {
    View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    for (int index : path) {
      view = ((ViewGroup) view).getChildAt(index);
    }
    return view;
  }

  @Test
  public void screenRingsShowsTheCallAndStopsWhenItGoes() {
    ActivityController<IncomingCallActivity> controller = ring(true, "Bob");
    IncomingCallActivity activity = controller.get();
    assertEquals("Видеозвонок НИТЬ", ((TextView) part(activity, 0)).getText().toString());
    assertEquals("Bob", ((TextView) part(activity, 1)).getText().toString());
    ShadowVibrator vibrator = shadowOf(activity.vibrator);
    assertTrue(vibrator.isVibrating());
    // Repeat index 0 makes the waveform restart from its beginning until it is cancelled.
    assertEquals(0, vibrator.getRepeat());
    assertArrayEquals(new long[] {0, 650, 350, 650, 900, 650, 350, 650}, vibrator.getPattern());
    assertTrue(activity.ringtone.isLooping());
    // Destroying the activity ends ringing: the ringtone field is cleared and the vibrator stops.
    controller.destroy();
    assertNull(activity.ringtone);
    assertFalse(vibrator.isVibrating());
    // A second stopRinging after destroy, with the fields already null, must not throw.
    activity.stopRinging();

    // A blank title falls back to a default caller label, and an audio call gets its own heading.
    activity = ring(false, " ").get();
    assertEquals("Аудиозвонок НИТЬ", ((TextView) part(activity, 0)).getText().toString());
    assertEquals("Абонент НИТЬ", ((TextView) part(activity, 1)).getText().toString());
  }

  @Test
  public void acceptHandsTheCallToMainActivity() {
    IncomingCallActivity activity = ring(false, "Bob").get();
    // Index 1 of the button row is accept, since the row holds reject and then accept.
    part(activity, 2, 1).performClick();
    assertTrue(activity.isFinishing());
    // Accepting stops ringing first, which also clears the vibrator field.
    assertNull(activity.vibrator);
    Intent started = shadowOf(activity).getNextStartedActivity();
    // The started intent is launched as a real MainActivity, so the extras go through its own
    // intent handling before getPendingCallPayload reads them back.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    ResultCallback result = main.invokeMethod(MainActivity.CHANNEL, "getPendingCallPayload", null);
    Map payload = (Map) result.value;
    assertEquals("c7", payload.get("call_id"));
    assertEquals("r1", payload.get("room"));
  }

  @Test
  public void rejectStopsRingingAndFinishes() {
    IncomingCallActivity activity = ring(false, "Bob").get();
    part(activity, 2, 0).performClick();
    assertTrue(activity.isFinishing());
    assertNull(activity.ringtone);
    // Rejecting starts no activity at all.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void foregroundServiceShowsThePhoneInAnOngoingNotification() {
    // startCommand(0, 1) calls onStartCommand with flags 0 and startId 1.
    NithForegroundService service = Robolectric.buildService(
        NithForegroundService.class, new Intent().putExtra("phone", "+7 902")).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("+7 902", notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(NithForegroundService.CHANNEL_ID, notification.getChannelId());
    // Only the foreground channel exists, and it was created by the start command.
    assertEquals(1, shadowOf(service.getSystemService(NotificationManager.class)).getNotificationChannels().size());
  }
}
