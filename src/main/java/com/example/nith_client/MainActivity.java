/*
 * Hosts the Flutter engine and supplies native helpers behind a method channel: share and call
 * intent parsing, audio routing, permission callbacks, phone-number lookup and file utilities.
 * configureFlutterEngine registers NithChannelHandler under the channel name and then parses the
 * launch intent. onNewIntent repeats that parsing for later intents, so shareData and
 * callIntentData reflect the latest intent that carried such data. onRequestPermissionsResult
 * completes a pending callback held in phoneNumberResult or permissionResult and clears it, so
 * each callback is answered once.
 */
package com.example.nith_client;

import a5.ParcelableListHelper;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import app.channel.NithChannelHandler;

import g4.ResultCallback;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import m4.FlutterActivityBase;

import n0.AudioRouteHelper;

import n3.ActivityWindowHelper;
import n3.IntentCompat;

import org.json.JSONObject;

public final class MainActivity extends FlutterActivityBase {
  public static final int DEFAULT_FLAG = 0;
  /**
   * Channel name the method handler is registered under.
   */
  public static final String CHANNEL = "nith_client/native";
  public MediaPlayer mediaPlayer;
  public AudioTrack audioTrack;
  public ResultCallback permissionResult;
  /**
   * Read and reset when the 4110 permission result arrives; while true, the camera must also be
   * granted.
   */
  public boolean videoRequested;
  public ResultCallback phoneNumberResult;
  /**
   * Map built from the latest SEND or SEND_MULTIPLE intent.
   */
  public Object shareData;
  /**
   * Flattened call extras from the latest intent that had a non-blank call id or chat id.
   */
  public LinkedHashMap callIntentData;

  /**
   * Counts deleted entries depth first: a subdirectory's contents go before the subdirectory
   * itself, so its delete can succeed. The passed file itself is not deleted. For example, a
   * folder with one file and a subfolder of two files returns 4. A plain file returns 0 because
   * listFiles gives null.
   */
  public static int deleteRecursively(File file) {
    if (!file.exists()) {
      return 0;
    }
    int count = 0;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          count += deleteRecursively(child);
        }
        if (child.delete()) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Null and JSONObject.NULL become null. String, Boolean, Integer, Long and Double pass through
   * unchanged, and any other Number becomes a double. Anything else, such as a nested JSONObject
   * or JSONArray, becomes its toString text.
   */
  public static Object normalizeJsonValue(Object value) {
    if (value == null || value.equals(JSONObject.NULL)) {
      return null;
    }
    return value instanceof String
        || value instanceof Boolean
        || value instanceof Integer
        || value instanceof Long
        || value instanceof Double
        ? value
        : value instanceof Number ? ((Number) value).doubleValue() : value.toString();
  }

  public static String resolveMimeType(String name, String provided) {
    if (provided != null
        && !StringsKt.isBlank(provided)
        && !provided.equals("application/octet-stream")
        && !provided.equals("audio/*")
        && !provided.equals("video/*")) {
      return provided;
    }
    String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
    if (!StringsKt.isBlank(extension)) {
      String byExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (byExtension != null) {
        return byExtension;
      }
    }
    List video = CollectionsKt.listOf(new String[] {"mp4", "mkv", "mov", "avi", "webm", "3gp"});
    if (video.contains(extension)) {
      return "video/*";
    }
    List audio = CollectionsKt.listOf(new String[] {"mp3", "m4a", "aac", "wav", "ogg", "opus", "flac"});
    if (audio.contains(extension)) {
      return "audio/*";
    }
    List image = CollectionsKt.listOf(new String[] {"jpg", "jpeg", "png", "gif", "webp", "heic"});
    return image.contains(extension) ? "image/*" : "*/*";
  }

  /**
   * Each backslash, slash, colon, asterisk, question mark, quote, angle bracket or pipe becomes an
   * underscore, so "a/b:c" becomes "a_b_c". A blank result is replaced by a timestamped name.
   */
  public static String sanitizeFileName(String name) {
    String clean =
        Pattern.compile("[\\\\/:*?\"<>|]").matcher(name).replaceAll("_");
    return StringsKt.isBlank(clean) ? "nith_file_" + System.currentTimeMillis() : clean;
  }

  /**
   * The URI is set both as data and as ClipData, and the read-grant flag lets the receiving app
   * open it. NEW_TASK lets the intent start an activity from a non-activity context.
   */
  public final Intent createViewIntent(Uri uri, String type) {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setClipData(ClipData.newUri(getContentResolver(), "НИТЬ файл", uri));
    intent.setDataAndType(uri, type);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /**
   * Keys are inserted in order: call_id, chat_id and from, then top-level payload keys, then keys
   * of a nested "payload" object. Later sources overwrite earlier ones, so
   * {"from":"x","payload":{"from":"y"}} ends with from = "y". If both call id and chat id are
   * blank, the previous callIntentData is kept.
   */
  public final void handleCallIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String callId = intent.getStringExtra("nith_call_id");
    if (callId == null) {
      callId = "";
    }
    String chatId = intent.getStringExtra("nith_chat_id");
    if (chatId == null) {
      chatId = "";
    }
    if (StringsKt.isBlank(callId) && StringsKt.isBlank(chatId)) {
      return;
    }
    String payloadJson = intent.getStringExtra("nith_call_payload");
    if (payloadJson == null) {
      payloadJson = "";
    }
    String from = intent.getStringExtra("nith_call_from");
    if (from == null) {
      from = "";
    }
    LinkedHashMap map =
        new LinkedHashMap(
            MapsKt.mapCapacity(3));
    MapsKt.putAll(map, new Pair[] {
        new Pair("call_id", callId),
        new Pair("chat_id", chatId),
        new Pair("from", from)
      });
    if (!StringsKt.isBlank(payloadJson)) {
      try {
        JSONObject payload = new JSONObject(payloadJson);
        Iterator keys = payload.keys();
        Iterator it = keys;
        while (it.hasNext()) {
          String key = (String) it.next();
          if (!Intrinsics.areEqual(key, "payload")) {
            Object normalized = normalizeJsonValue(payload.opt(key));
            // Null and JSON null values are skipped, so they never erase a base field.
            if (normalized != null) {
              map.put(key, normalized);
            }
          }
        }
        JSONObject nested = payload.optJSONObject("payload");
        if (nested != null) {
          Iterator nestedKeys = nested.keys();
          if (nestedKeys != null) {
            Iterator it3 = nestedKeys;
            while (it3.hasNext()) {
              String key = (String) it3.next();
              Object normalized = normalizeJsonValue(nested.opt(key));
              if (normalized != null) {
                map.put(key, normalized);
              }
            }
          }
        }
      } catch (Exception ignored) {
        // Некорректный payload игнорируется; базовые поля сохраняются.
      }
    }
    callIntentData = map;
  }

  /**
   * Other actions return early and leave shareData unchanged. URIs come from the stream extra: a
   * list for SEND_MULTIPLE, one item for SEND. Each is read fully into memory, and only readable,
   * non-empty ones become attachments with Base64 data. The uris entry still lists every collected
   * URI string, including ones that failed.
   */
  public final void handleShareIntent(Intent intent) {
    Uri uri;
    ArrayList typedList;
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (action == null
        || (!action.equals("android.intent.action.SEND")
            && !action.equals("android.intent.action.SEND_MULTIPLE"))) {
      return;
    }
    ArrayList uriStrings = new ArrayList();
    if (action.equals("android.intent.action.SEND_MULTIPLE")) {
      // The helper is used on API 33 and above, and the deprecated untyped extra on older
      // versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        typedList = ParcelableListHelper.getParcelableList(intent);
      } else {
        //noinspection deprecation
        typedList = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
      }
      ArrayList streams = typedList;
      if (streams != null) {
        Iterator it = streams.iterator();
        while (it.hasNext()) {
          Uri item = (Uri) it.next();
          String uriString = item.toString();
          uriStrings.add(uriString);
        }
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        uri = (Uri) IntentCompat.getParcelableStream(intent);
      } else {
        //noinspection deprecation
        uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
      }
      if (uri != null) {
        String streamString = uri.toString();
        uriStrings.add(streamString);
      }
    }
    final String type = intent.getType();
    ArrayList attachments = new ArrayList();
    Iterator iterator = uriStrings.iterator();
    while (iterator.hasNext()) {
      String uriString = (String) iterator.next();
      Map attachment = null;
      try {
        Uri parsedUri = Uri.parse(uriString);
        InputStream stream = getContentResolver().openInputStream(parsedUri);
        if (stream != null) {
          InputStream closeable = stream;
          byte[] bytes;
          try {
            // The whole stream is read into a byte array and closed even if reading throws.
            bytes = ByteStreamsKt.readBytes(closeable);
          } finally {
            CloseableKt.closeFinally(closeable, null);
          }
          // Empty files produce no attachment.
          if (bytes.length != 0) {
            String mime = getContentResolver().getType(parsedUri);
            // The MIME type falls back from the resolver's answer to the intent type, then to
            // application/octet-stream.
            if (mime == null) {
              mime = type == null ? "application/octet-stream" : type;
            }
            // size is the byte count. data uses NO_WRAP, so the Base64 text contains no line
            // breaks.
            attachment =
                MapsKt.mapOf(new Pair[] {
                    new Pair("uri", uriString),
                    new Pair("name", resolveDisplayName(parsedUri, mime)),
                    new Pair("mime", mime),
                    new Pair("size", Integer.valueOf(bytes.length)),
                    new Pair("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                  });
          }
        }
      } catch (Exception ignored) {
        // Недоступное вложение пропускается, остальные файлы обрабатываются.
      }
      if (attachment != null) {
        attachments.add(attachment);
      }
    }
    // text comes from EXTRA_TEXT and, like type, may be null.
    shareData =
        MapsKt.mapOf(new Pair[] {
            new Pair("action", action),
            new Pair("type", type),
            new Pair("text", intent.getStringExtra("android.intent.extra.TEXT")),
            new Pair("uris", uriStrings),
            new Pair("attachments", attachments)
          });
  }

  /**
   * Sets the audio mode for a call and chooses speaker or earpiece. A non-null result gets true on
   * success and false if any step throws. speakerOn is unboxed, so a null value throws and is
   * reported as false.
   */
  public final void setAudioRoute(boolean inCall, Boolean speakerOn, ResultCallback result) {
    try {
      Object serviceObj = getSystemService("audio");
      AudioManager manager = (AudioManager) serviceObj;
      manager.setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
      boolean targetSpeaker = speakerOn;
      // On API 31 and above during a call, the first available communication device matching the
      // wanted built-in speaker or earpiece is chosen. If none matches, the current device is left
      // as is.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && inCall) {
        int expectedType = targetSpeaker
            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        AudioDeviceInfo candidate = null;
        for (AudioDeviceInfo item : manager.getAvailableCommunicationDevices()) {
          if (item.getType() == expectedType) {
            candidate = item;
            break;
          }
        }
        AudioDeviceInfo next = candidate;
        if (next != null) {
          AudioRouteHelper.setCommunicationDevice(manager, next);
        }
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !inCall) {
        manager.clearCommunicationDevice();
      }
      // Speakerphone state is set on every version, both in and out of a call.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        //noinspection deprecation
        manager.setSpeakerphoneOn(targetSpeaker);
      } else {
        manager.setSpeakerphoneOn(targetSpeaker);
      }
      if (!inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        manager.clearCommunicationDevice();
      }
      if (result != null) {
        result.success(Boolean.TRUE);
      }
    } catch (Exception e) {
      if (result != null) {
        result.success(Boolean.FALSE);
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The window is made to show over the lock screen and turn the screen on: through the helpers
    // on API 27 and above, through window flags below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      ActivityWindowHelper.setShowWhenLocked(this);
      ActivityWindowHelper.setTurnScreenOn(this);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
  }

  @Override
  public final void configureFlutterEngine() {
    // The handler is installed before the launch intent is parsed, and share data is read before
    // call data.
    setMethodCallHandler(CHANNEL, new NithChannelHandler(this, DEFAULT_FLAG));
    handleShareIntent(getIntent());
    handleCallIntent(getIntent());
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent.
    setIntent(intent);
    handleShareIntent(intent);
    handleCallIntent(intent);
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The 4107 result pairs with phoneNumberResult. The callback is cleared before answering, so a
    // repeated result is ignored. The number is looked up only if the first grant is
    // PERMISSION_GRANTED (0); otherwise null is sent.
    if (requestCode == 4107) {
      ResultCallback callback = phoneNumberResult;
      if (callback == null) {
        return;
      }
      this.phoneNumberResult = null;
      Integer firstGrant = (grantResults.length == 0) ? null : Integer.valueOf(grantResults[0]);
      if (firstGrant == null || !firstGrant.equals(0)) {
        callback.success(null);
      } else {
        callback.success(getPhoneNumber());
      }
    }
    
    // The 4110 result pairs with permissionResult, and the permission state is re-checked instead
    // of read from grantResults. Camera counts only when videoRequested is set, so audio granted
    // without a video request gives true. The flag is reset for the next request.
    if (requestCode == 4110) {
      ResultCallback callback = permissionResult;
      if (callback == null) {
        return;
      }
      permissionResult = null;
      
      boolean audioGranted = hasPermission("android.permission.RECORD_AUDIO");
      boolean videoGranted = !videoRequested || hasPermission("android.permission.CAMERA");
      boolean allGranted = audioGranted && videoGranted;
      
      videoRequested = false;
      
      callback.success(allGranted);
    }
  }

  /**
   * Uses the provider's display-name column, sanitized, when it has a non-blank value. Otherwise,
   * or if the query throws, it builds nith_share_ plus the current millis plus an extension from
   * the MIME type. For example, image/png gives nith_share_<millis>.png, while a type with no
   * known extension gets no suffix.
   */
  public final String resolveDisplayName(Uri uri, String mimeType) {
    try {
      Cursor cursor =
          getContentResolver()
              .query(uri, new String[] {"_display_name"}, null, null, null);
      if (cursor != null) {
        try {
          boolean moved = cursor.moveToFirst();
          if (moved) {
            int columnIndex = cursor.getColumnIndex("_display_name");
            if (columnIndex >= 0) {
              String candidate = cursor.getString(columnIndex);
              if (candidate != null && !StringsKt.isBlank(candidate)) {
                return sanitizeFileName(candidate);
              }
            }
          }
        } finally {
          // The cursor is closed on every path, including the early return with a found name.
          CloseableKt.closeFinally(cursor, null);
        }
      }
    } catch (Exception ignored) {
      // Если имя файла недоступно, имя строится из времени и MIME-типа.
    }
    String extension =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    if (extension != null && StringsKt.isBlank(extension)) {
      extension = null;
    }
    return sanitizeFileName(
        "nith_share_"
            + System.currentTimeMillis()
            + (extension == null ? "" : "." + extension));
  }

  /**
   * Prefers the line-1 number when it is non-blank. Otherwise it returns the first active
   * subscription with a non-blank number, or null when none has one or the list is null.
   */
  public final String getPhoneNumber() {
    Object telephonyObj = getSystemService("phone");
    TelephonyManager telephony = (TelephonyManager) telephonyObj;
    String lineNumber = telephony.getLine1Number();
    if (lineNumber != null && !StringsKt.isBlank(lineNumber)) {
      return lineNumber;
    }
    Object smObj = getSystemService("telephony_subscription_service");
    SubscriptionManager subscriptionManager = (SubscriptionManager) smObj;
    List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
    if (subscriptions == null) {
      return null;
    }
    SubscriptionInfo subscription = null;
    for (SubscriptionInfo element : subscriptions) {
      String candidate = element.getNumber();
      if (candidate != null && !StringsKt.isBlank(candidate)) {
        subscription = element;
        break;
      }
    }
    if (subscription == null) {
      return null;
    }
    return subscription.getNumber();
  }

  public final boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
