/*
 * Runs MainActivity under Robolectric and checks its replies by calling methods on
 * MainActivity.CHANNEL through invokeMethod, the way the Dart side would. Each test starts a fresh
 * activity with launch, so the channel handlers registered during onCreate exist before call is
 * used. The share and call tests check one-shot handover. The first read returns the payload and
 * the next read returns null, and a later intent delivered with newIntent feeds a fresh payload.
 * The remaining tests call MainActivity's static helpers directly and read package-visible state
 * such as callIntentData.
 */
package com.example.nith_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import g4.ResultCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's start and intents, through the channel as the Dart side calls it, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() drives the activity through create, start and resume, so configureFlutterEngine has
   * already run and the channel handler is in place when this returns.
   */
  private static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /**
   * Sends no arguments and fails unless the handler answered before invokeMethod returned, so a
   * method that replies later fails here. A null return therefore means the handler answered with
   * null.
   */
  private static Object call(MainActivity activity, String method) {
    ResultCallback result = activity.invokeMethod(MainActivity.CHANNEL, method, null);
    assertTrue(result.answered);
    return result.value;
  }

  @Test
  public void startShowsOverLockScreenAndAnswersOnTheChannel() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    // The shadow records the activity's own setShowWhenLocked and setTurnScreenOn calls, so these
    // pass only if the activity makes them while starting.
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertTrue(shadowOf(activity).getTurnScreenOn());
    Map status = (Map) call(activity, "getPermissionStatus");
    // The README's start command prints this reply.
    System.out.println("getPermissionStatus -> " + status);
    // Adding or removing a key from the permission reply changes this count.
    assertEquals(8, status.size());
    // Robolectric grants no runtime permissions unless a test grants them, so microphone must
    // report false.
    assertEquals(Boolean.FALSE, status.get("microphone"));
  }

  @Test
  public void shareIntentsAreHandedOverOnce() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The file goes under cache/opened, which the provider must map to a cache-path root for
    // getUriForFile to succeed.
    Uri photo = cacheFile(context, "photo.png", new byte[] {1, 2, 3});
    // A zero-byte file, used below to show that empty content is listed as a URI but not attached.
    Uri empty = cacheFile(context, "empty.txt", new byte[0]);
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_SEND)
        .setType("image/*")
        .putExtra(Intent.EXTRA_TEXT, "look")
        .putExtra(Intent.EXTRA_STREAM, photo));
    MainActivity activity = controller.get();
    Map shared = (Map) call(activity, "getSharedPayload");
    assertEquals("look", shared.get("text"));
    assertEquals(Arrays.asList(photo.toString()), shared.get("uris"));
    Map attachment = (Map) ((List) shared.get("attachments")).get(0);
    assertEquals("image/png", attachment.get("mime"));
    // get returns Object, so the size must be boxed as Integer 3; a Long 3 would not be equal.
    assertEquals(3, attachment.get("size"));
    assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), attachment.get("data"));
    // The provider answers no display-name cursor, so the name is generated as nith_share_ plus
    // digits, with the extension taken from image/png.
    assertTrue(((String) attachment.get("name")).matches("nith_share_\\d+\\.png"));
    // The payload is handed over once, and the second read gets null.
    assertNull(call(activity, "getSharedPayload"));

    // Delivered through onNewIntent while the activity is running, with no type or text, listing
    // the empty file first.
    controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(empty, photo))));
    shared = (Map) call(activity, "getSharedPayload");
    assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.get("action"));
    assertEquals(2, ((List) shared.get("uris")).size());
    // Both URIs are listed, but only the three-byte photo becomes an attachment because the empty
    // file is skipped.
    assertEquals(1, ((List) shared.get("attachments")).size());
  }

  private static Uri cacheFile(Context context, String name, byte[] bytes) throws Exception {
    File file = new File(context.getCacheDir(), "opened/" + name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
    // The authority must match the provider declared for this package, or the root lookup fails.
    return FileProvider.getUriForFile(context, "com.example.nith_client.fileprovider", file);
  }

  @Test
  public void callIntentIsHandedOverOnceAndIdlessIntentsAreIgnored() {
    // Call extras on a plain launcher action. The nested payload object is expected to be
    // flattened into the top level, which is where room comes from at the check for r9.
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN)
        .putExtra("nith_call_id", "c1")
        .putExtra("nith_chat_id", "chat")
        .putExtra("nith_call_from", "alice")
        .putExtra("nith_call_payload", "{\"video\":true,\"payload\":{\"room\":\"r9\"}}"));
    MainActivity activity = controller.get();
    // This intent has no call id or chat id, so it is ignored and alice's pending call survives.
    controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("nith_call_from", "bob"));
    Map payload = (Map) call(activity, "getPendingCallPayload");
    assertEquals("c1", payload.get("call_id"));
    assertEquals("alice", payload.get("from"));
    assertEquals(Boolean.TRUE, payload.get("video"));
    assertEquals("r9", payload.get("room"));
    // Like shared payloads, a pending call is read once.
    assertNull(call(activity, "getPendingCallPayload"));
  }

  @Test
  public void callPayloadKeysKeepOrderLaterOnesWinAndValuesAreNarrowed() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    // There is no call id, but a chat id alone is enough for the intent to be accepted.
    activity.handleCallIntent(new Intent()
        .putExtra("nith_chat_id", "chat")
        .putExtra("nith_call_payload",
            "{\"from\":\"top\",\"big\":12345678901,\"list\":[1],\"gone\":null,\"payload\":{\"from\":\"nested\",\"n\":1}}"));
    Map payload = activity.callIntentData;
    // Insertion order is kept. Nested from overwrites top's value but keeps the slot first taken
    // by the top-level from, so it stays third.
    assertEquals(Arrays.asList("call_id", "chat_id", "from", "big", "list"), new ArrayList<>(payload.keySet()).subList(0, 5));
    assertEquals("nested", payload.get("from"));
    // 12345678901 is above the int maximum of 2147483647, so it must stay a Long rather than be
    // narrowed.
    assertEquals(12345678901L, payload.get("big"));
    // Values that are not scalars, such as the JSON array, are kept as their JSON text.
    assertEquals("[1]", payload.get("list"));
    // JSON null entries are dropped, and the nested payload key itself is not kept once its
    // contents are merged.
    assertFalse(payload.containsKey("gone"));
    assertFalse(payload.containsKey("payload"));

    // A blank call id and an empty chat id count as absent, so the earlier data is left untouched.
    activity.handleCallIntent(new Intent().putExtra("nith_call_id", " ").putExtra("nith_chat_id", ""));
    assertEquals(payload, activity.callIntentData);
    // Unparseable payload JSON is dropped without rejecting the intent. The data is replaced
    // rather than merged, which leaves three keys.
    activity.handleCallIntent(new Intent().putExtra("nith_call_id", "c2").putExtra("nith_call_payload", "not json"));
    assertEquals("c2", activity.callIntentData.get("call_id"));
    assertEquals(3, activity.callIntentData.size());
    // A float is widened to a Double, and 2.5f converts exactly, so the result equals 2.5.
    assertEquals(2.5, MainActivity.normalizeJsonValue(2.5f));
  }

  @Test
  public void fileNamesAndMimeTypes() {
    // Each of '/', ':' and '?' becomes '_', while the dot and the extension are kept.
    assertEquals("a_b_c_.txt", MainActivity.sanitizeFileName("a/b:c?.txt"));
    assertTrue(MainActivity.sanitizeFileName("  ").startsWith("nith_file_"));
    // A specific given type wins over the extension.
    assertEquals("text/plain", MainActivity.resolveMimeType("x.bin", "text/plain"));
    // application/octet-stream counts as unknown, so the extension decides, and it is matched
    // case-insensitively.
    assertEquals("image/png", MainActivity.resolveMimeType("x.PNG", "application/octet-stream"));
    // With no extension and no given type, the result falls back to the wildcard type.
    assertEquals("*/*", MainActivity.resolveMimeType("noextension", null));

    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    // The URI cannot be resolved and the MIME type maps to no extension, so the generated name has
    // no extension.
    String name = activity.resolveDisplayName(Uri.parse("content://nowhere/1"), "application/x-unknown-type");
    assertTrue(name, name.matches("nith_share_\\d+"));
  }

  @Test
  public void deleteRecursivelyCountsEverythingUnderTheFolderButNotItself() throws Exception {
    // nanoTime keeps the folder unique across runs.
    File root = new File(System.getProperty("java.io.tmpdir"), "nith_delete_" + System.nanoTime());
    File sub = new File(root, "sub");
    assertTrue(sub.mkdirs());
    assertTrue(new File(sub, "a").createNewFile());
    assertTrue(new File(root, "b").createNewFile());
    // Three entries are counted (sub, sub/a and b): files and folders beneath root, but not root.
    assertEquals(3, MainActivity.deleteRecursively(root));
    assertTrue(root.exists());
    // A missing path counts zero instead of throwing.
    assertEquals(0, MainActivity.deleteRecursively(new File(root, "missing")));
    // Removes the now-empty root left in place by deleteRecursively.
    root.delete();
  }

  @Test
  public void audioRouteAnswersFalseForANullSpeaker() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    ResultCallback result = new ResultCallback();
    // A null speaker gets an immediate false reply, so result.value is readable straight after the
    // call.
    activity.setAudioRoute(true, null, result);
    assertEquals(Boolean.FALSE, result.value);
  }
}
