/*
 * Drives MainActivity's method-channel handler under Robolectric the way Dart would, through
 * invokeMethod on MainActivity.CHANNEL. Each test checks a method's reply along with its effect on
 * shadowed system services. Every test starts from a freshly launched activity. Each call returns
 * a ResultCallback whose value, answered and notImplemented fields record the reply.
 * Permission-gated methods take two steps: the first call records a request with a fixed request
 * code, then the test grants permissions and feeds onRequestPermissionsResult back so the pending
 * callback completes.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.example.nith_client.MainActivity;
import com.example.nith_client.NithForegroundService;

import g4.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each channel method as the Dart side calls it on a launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMethodsTest {
  /**
   * A small payload shared by the byte-writing tests; it only has to arrive unchanged where it is
   * written.
   */
  private static final byte[] BYTES = {7, 8, 9};
  private Application app;
  private MainActivity activity;

  @Before
  public void launch() {
    app = RuntimeEnvironment.getApplication();
    // setup() drives the activity through create, start and resume, so the channel handler is
    // ready before each test calls it.
    activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
  }

  /**
   * Arguments arrive as alternating name and value pairs, so call("m", "a", 1) builds the map
   * {a=1}. The count must be even, or reading the last name's value runs past the array.
   */
  private ResultCallback call(String method, Object... namesAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return activity.invokeMethod(MainActivity.CHANNEL, method, arguments);
  }

  private void grant(String... permissions) {
    // Grants permissions on the application shadow, so the activity's later permission checks see
    // them as held.
    shadowOf(app).grantPermissions(permissions);
  }

  private ShadowActivity.PermissionsRequest lastRequest() {
    // Returns the most recent requestPermissions call; its requestCode and requestedPermissions
    // are fed back into onRequestPermissionsResult.
    return shadowOf(activity).getLastRequestedPermission();
  }

  @Test
  public void foregroundServiceStartsWithThePhoneAndStops() {
    // The phone argument must reach the started service as its "phone" extra, which
    // NithForegroundService shows as the notification text.
    assertEquals(Boolean.TRUE, call("startNithForeground", "phone", "+7 900").value);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(NithForegroundService.class.getName(), started.getComponent().getClassName());
    assertEquals("+7 900", started.getStringExtra("phone"));
    assertEquals(Boolean.TRUE, call("stopNithForeground").value);
    assertEquals(NithForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void playAudioBytesPlaysTheCachedFileAndFreesThePlayerWhenDone() {
    Uri uri = Uri.parse("content://com.example.nith_client.fileprovider/audio/voice_1.m4a");
    // Registers media info for the URI the handler is expected to play: the provider address of
    // the cached file, with the colon in the requested name turned into an underscore.
    // MediaInfo(100, 0) gives a 100 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(100, 0));
    // Empty bytes are refused with false before any file or player is created.
    assertEquals(Boolean.FALSE, call("playAudioBytes", "bytes", new byte[0]).value);
    assertEquals(Boolean.TRUE, call("playAudioBytes", "bytes", BYTES, "name", "voice:1.m4a").value);
    assertTrue(new File(activity.getCacheDir(), "audio/voice_1.m4a").exists());
    MediaPlayer player = activity.mediaPlayer;
    assertTrue(player.isPlaying());
    // Fires CompletionHandler. It releases the player, which reaches state END, and clears
    // activity.mediaPlayer because the field still points at that player.
    shadowOf(player).invokeCompletionListener();
    assertNull(activity.mediaPlayer);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    // The same name plays again after the first player is gone, reusing the same cache path.
    assertEquals(Boolean.TRUE, call("playAudioBytes", "bytes", BYTES, "name", "voice:1.m4a").value);
    // No media info is registered for this name's URI, so playback cannot start under Robolectric.
    // The call answers false and leaves no player behind.
    assertEquals(Boolean.FALSE, call("playAudioBytes", "bytes", BYTES, "name", "unknown.m4a").value);
    assertNull(activity.mediaPlayer);
  }

  @Test
  public void pcmRelayPlaysThenReleasesAndResetsTheRoute() {
    // The first chunk creates and starts an AudioTrack at 16000 Hz; the four bytes form two 16-bit
    // samples.
    assertEquals(Boolean.TRUE, call("playPcm16", "bytes", new byte[] {1, 0, 2, 0}, "sampleRate", 16000).value);
    AudioTrack track = activity.audioTrack;
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    // A later chunk without sampleRate must write to the existing track instead of creating
    // another, so the instance stays the same.
    assertEquals(Boolean.TRUE, call("playPcm16", "bytes", new byte[] {3, 0}).value);
    assertEquals(track, activity.audioTrack);
    // Stopping the relay releases the track, clears the field and puts the audio mode back to
    // MODE_NORMAL.
    assertEquals(Boolean.TRUE, call("stopPcmRelay").value);
    assertNull(activity.audioTrack);
    assertEquals(AudioManager.MODE_NORMAL, activity.getSystemService(AudioManager.class).getMode());
  }

  @Test
  public void phoneNumberWaitsForThePermissionThenAnswersAtOnce() {
    // Sets the line number the TelephonyManager shadow will report once the number can be read.
    shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setLine1Number("+7 901");
    ResultCallback pending = call("getPhoneNumber");
    // Without the permission the reply is held back, and a request with code 4107 is recorded
    // instead.
    assertFalse(pending.answered);
    assertEquals(4107, lastRequest().requestCode);
    grant("android.permission.READ_PHONE_NUMBERS", "android.permission.READ_PHONE_STATE");
    // Feeding the result back completes the held callback with the number that was set above.
    activity.onRequestPermissionsResult(4107, lastRequest().requestedPermissions, new int[] {0});
    assertEquals("+7 901", pending.value);
    // Once the permissions are held, a new call answers immediately without another request.
    assertEquals("+7 901", call("getPhoneNumber").value);
  }

  @Test
  public void openUrlStartsAViewIntent() {
    // A blank url is rejected with false and starts nothing, so the next started activity below
    // comes from the valid call.
    assertEquals(Boolean.FALSE, call("openUrl", "url", " ").value);
    assertEquals(Boolean.TRUE, call("openUrl", "url", "https://example.org/a").value);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://example.org/a", started.getDataString());
  }

  @Test
  public void keepScreenOnSetsAndClearsTheWindowFlag() {
    call("setKeepScreenOn", "active", true);
    // Bit 128 of the window attribute flags is tested directly: it must be set after activation
    // and cleared again afterwards.
    assertTrue((activity.getWindow().getAttributes().flags & 128) != 0);
    call("setKeepScreenOn", "active", false);
    assertEquals(0, activity.getWindow().getAttributes().flags & 128);
  }

  @Test
  public void callPermissionsNeedTheCameraOnlyForVideo() {
    // A video request lists four permissions under code 4110.
    ResultCallback pending = call("requestCallPermissions", "video", true);
    assertEquals(4110, lastRequest().requestCode);
    assertEquals(4, lastRequest().requestedPermissions.length);
    grant("android.permission.RECORD_AUDIO");
    // Only the microphone is granted here, so the answer is false; a partial grant is not enough.
    activity.onRequestPermissionsResult(4110, lastRequest().requestedPermissions, new int[] {0, -1, -1, -1});
    assertEquals(Boolean.FALSE, pending.value);
    // Without video, the request completes as true once the two remaining permissions are granted.
    pending = call("requestCallPermissions");
    grant("android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
    activity.onRequestPermissionsResult(4110, lastRequest().requestedPermissions, new int[] {0, 0});
    assertEquals(Boolean.TRUE, pending.value);
    // With every permission already held, the call answers true at once instead of waiting for a
    // result.
    assertEquals(Boolean.TRUE, call("requestCallPermissions").value);
  }

  @Test
  public void callAudioRoutesToSpeakerOrEarpiece() {
    AudioManager audio = activity.getSystemService(AudioManager.class);
    // Activating call audio switches to MODE_IN_COMMUNICATION with the speaker on; setCallSpeaker
    // false then moves output to the earpiece.
    assertEquals(Boolean.TRUE, call("configureCallAudio", "active", true).value);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(Boolean.TRUE, call("setCallSpeaker", "speaker", false).value);
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void notificationsPostOnTheirChannelsOnceAllowed() {
    // Without POST_NOTIFICATIONS the first call answers false, posts nothing and asks for the
    // permission with code 4108.
    assertEquals(Boolean.FALSE, call("showNotification", "title", "A").value);
    assertEquals(4108, lastRequest().requestCode);
    grant("android.permission.POST_NOTIFICATIONS");
    // An explicit id, 5 here, becomes the notification id. The full_screen call below has no id,
    // and its notification is later found under 4108.
    assertEquals(Boolean.TRUE, call("showNotification", "title", "A", "body", "hi", "id", 5).value);
    assertEquals(Boolean.TRUE, call("showNotification", "title", "B", "full_screen", true).value);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    Notification message = shadowOf(manager).getNotification(5);
    // Plain messages use the nith_messages channel with no full-screen intent, while full_screen
    // ones use nith_calls with one.
    assertEquals("nith_messages", message.getChannelId());
    assertNull(message.fullScreenIntent);
    Notification call = shadowOf(manager).getNotification(4108);
    assertEquals("nith_calls", call.getChannelId());
    assertNotNull(call.fullScreenIntent);
    // One channel per kind exists after both posts.
    assertEquals(2, shadowOf(manager).getNotificationChannels().size());
  }

  @Test
  public void permissionStatusReportsGrantedPermissions() {
    grant("android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_IMAGES");
    // The reply maps permission group names to booleans. A group that is not granted reports false
    // rather than being left out.
    Map status = (Map) call("getPermissionStatus").value;
    assertEquals(Boolean.TRUE, status.get("microphone"));
    assertEquals(Boolean.TRUE, status.get("images"));
    assertEquals(Boolean.FALSE, status.get("video"));
  }

  @Test
  public void openFileOffersTheProviderUriToAChooser() {
    // The bytes are written under cache/opened with the given name, then offered through a chooser
    // that wraps a VIEW intent.
    assertEquals(Boolean.TRUE, call("openFile", "bytes", BYTES, "name", "report.pdf").value);
    assertTrue(new File(activity.getCacheDir(), "opened/report.pdf").exists());
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    // Nothing here handles application/pdf, so the view falls back to any type.
    assertEquals("*/*", view.getType());
    assertEquals("content://com.example.nith_client.fileprovider/opened/report.pdf", view.getDataString());
    // The read grant lets whichever app is chosen open the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void copyImagePutsTheProviderUriOnTheClipboard() {
    assertEquals(Boolean.TRUE, call("copyImageToClipboard", "bytes", BYTES, "name", "cat.jpg").value);
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // The clipboard holds a content URI under the provider's clipboard path, not the bytes
    // themselves.
    assertEquals("content://com.example.nith_client.fileprovider/clipboard/cat.jpg",
        clipboard.getPrimaryClip().getItemAt(0).getUri().toString());
  }

  /** The device's MediaStore, holding two rows in the app's download folder. */
  public static final class MediaStoreProvider extends ContentProvider {
    /**
     * Records the URIs passed to delete, in call order, so the test can check which rows were
     * removed.
     */
    final List<Uri> deleted = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    /**
     * Expects at least one selection argument and a single projected column. Only the relative
     * path Download/NITH/ yields rows, with ids 4 and 5; any other path gives an empty cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      if (args[0].equals("Download/NITH/")) {
        cursor.addRow(new Object[] {4L});
        cursor.addRow(new Object[] {5L});
      }
      return cursor;
    }
    /**
     * Reports one row removed for every call.
     */
    @Override public int delete(Uri uri, String selection, String[] args) {
      deleted.add(uri);
      return 1;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void clearDownloadsEmptiesTheAppFoldersAndMediaStoreRows() throws Exception {
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    // Registering under MediaStore.AUTHORITY makes the activity's resolver reach this provider for
    // MediaStore URIs.
    MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
    File opened = new File(activity.getCacheDir(), "opened");
    opened.mkdirs();
    Files.write(new File(opened, "x").toPath(), BYTES);
    File downloads = new File(activity.getExternalFilesDir(null), "Downloads/NITH");
    downloads.mkdirs();
    Files.write(new File(downloads, "y").toPath(), BYTES);
    // The fixture holds one file in each app folder plus the provider's two rows, and the reply is
    // expected to be 4.
    assertEquals(4, call("clearNithDownloads").value);
    assertEquals(0, opened.list().length);
    // Rows are deleted by appending their id to the Downloads collection URI, in query order, so
    // id 5 is the second deletion.
    assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 5), mediaStore.deleted.get(1));
  }

  @Test
  public void mediaPermissionsAreRequestedPerKind() {
    // The video kind asks only for READ_MEDIA_VIDEO, with code 4111, and answers false until it is
    // granted. The files kind needs nothing and answers true at once.
    assertEquals(Boolean.FALSE, call("requestMediaPermissions", "kind", "video").value);
    assertEquals(4111, lastRequest().requestCode);
    assertArrayEquals(new String[] {"android.permission.READ_MEDIA_VIDEO"}, lastRequest().requestedPermissions);
    assertEquals(Boolean.TRUE, call("requestMediaPermissions", "kind", "files").value);
  }

  @Test
  public void saveFileToDownloadsWritesAPendingMediaStoreRow() {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The first insert into the Downloads collection is expected to get id 1, so the output stream
    // is registered on that row's URI.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
    assertEquals(Boolean.TRUE, call("saveFileToDownloads", "bytes", BYTES, "name", "a/b.txt", "mime", "text/plain").value);
    // The slash in a/b.txt becomes an underscore, so the row is named a_b.txt under Download/NITH.
    assertEquals("a_b.txt", resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
    assertEquals("Download/NITH", resolver.getInsertStatements().get(0).getContentValues().getAsString("relative_path"));
    assertArrayEquals(BYTES, written.toByteArray());
    // The row is inserted as pending, and the first update after the write sets is_pending to 0.
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
  }

  @Test
  public void saveImageToGalleryWritesAJpegRow() {
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
    assertEquals(Boolean.TRUE, call("saveImageToGallery", "bytes", BYTES).value);
    assertEquals("Pictures/NITH", resolver.getInsertStatements().get(0).getContentValues().getAsString("relative_path"));
    // The name is nith_image_, then digits, then .jpg. The digits change between runs, so only the
    // pattern is checked.
    assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsString("_display_name").matches("nith_image_\\d+\\.jpg"));
    assertArrayEquals(BYTES, written.toByteArray());
  }

  @Test
  public void unknownMethodsAreNotImplemented() {
    // An unknown method name gets a notImplemented reply rather than a value or an error.
    assertTrue(call("noSuchMethod").notImplemented);
  }
}
