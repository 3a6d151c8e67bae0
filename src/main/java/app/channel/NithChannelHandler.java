/*
 * Routes many unrelated callback interfaces through one class: the integer kind set at
 * construction picks the behaviour, and the single payload object is cast to whatever type that
 * behaviour needs. The largest part is onMethodCall. There the payload is a MainActivity, and each
 * platform-channel method name becomes an Android action: audio playback, notifications,
 * permission checks, cache files shared through FileProvider, MediaStore writes, the clipboard, or
 * the foreground service. Every handled method answers through ResultCallback, and any other name
 * gets notImplemented. The remaining methods build adaptive track selections, match view classes,
 * queue chunk samples, write sample frames, forward events or state to listeners, map time to a
 * sample index, and pass key-event replies back. A caller must pair each kind with the payload
 * type its branch casts to, or that branch throws ClassCastException.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.example.nith_client.MainActivity;
import com.example.nith_client.NithForegroundService;

import io.flutter.plugin.editing.NotificationHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import codec.ChunkCodec;
import callbacks.CompletionHandler;
import keyevents.KeyEventReplier;
import sources.SampleSource;
import media.EventListener;
import media.MediaEvent;
import media.SeekEvent;
import media.Timeline;
import media.TrackEvent;
import media.TrackGroupInfo;
import selection.AdaptiveTrack;
import selection.SelectionContext;
import selection.TrackSelectionFactory;
import g4.ResultCallback;
import formats.FormatEvent;
import chunks.ChunkEntry;
import chunks.ChunkQueue;
import chunks.ChunkSample;
import common.ConsumerCallback;
import common.SampleBuffer;
import common.SampleCallback;
import matchers.ViewMatcher;
import samples.SampleSink;
import samples.SampleWriter;
import samples.TimeTrack;
import playback.PlaybackState;
import playback.ProgressInfo;
import targets.TargetResolver;
import state.PlayerState;
import state.Session;
import views.ViewHolder;
import views.ViewTarget;
import tracks.TrackGroupArray;
import tracks.TrackGroupBuilder;
import tracks.TrackSelectionArray;
import datasource.DataSource;
import messaging.MethodCallArgs;
import messaging.MethodCallHandler;
import messaging.MethodResult;
import messaging.ReplyHandler;

/**
 * One instance serves several interfaces, but only the methods whose casts fit its payload can be
 * used on it; calling any other method casts payload to an unrelated type and fails at runtime.
 */
public final class NithChannelHandler
        implements
                TrackSelectionFactory, ConsumerCallback, ViewMatcher, TargetResolver, SampleCallback,
                MethodCallHandler, SampleSink, ReplyHandler {

    // Selects which behaviour the shared callbacks perform.
    public final int kind;
    /**
     * Has no fixed type. Each method casts it on use, so its real type is set by whichever
     * constructor and kind created the instance.
     */
    public final Object payload;

    /**
     * Always sets kind 19, the dispatch branch that copies the Payload's value into a
     * PlayerState's sourceId; only the payload argument is kept.
     */
    public NithChannelHandler(Session session, LoadInfo loadInfo, Payload payload, IOException error, boolean flag) {
        this.kind = 19;
        this.payload = payload;
    }

    /**
     * General form: the caller picks both the behaviour number and the matching payload.
     */
    public NithChannelHandler(Object object, int v) {
        this.kind = v;
        this.payload = object;
    }

    /**
     * Same as the two-argument form; only the object and the kind are kept.
     */
    public NithChannelHandler(Session session, Object object, int v) {
        this.kind = v;
        this.payload = object;
    }

    /**
     * Always sets kind 20 and keeps only the object; the long argument is not stored.
     */
    public NithChannelHandler(Session session, Object object, long value) {
        this.kind = 20;
        this.payload = object;
    }

    @Override
    public final TrackSelectionArray createTrackSelection(int groupIndex, TrackGroupInfo group, int[] supportedTypes) {
        SelectionContext context = (SelectionContext) this.payload;
        TrackGroupBuilder builder = TrackGroupArray.builder();
        for (int i = 0; i < group.length; i++) {
            builder.add(new AdaptiveTrack(groupIndex, group, i, context, supportedTypes[i]));
        }
        return builder.build();
    }

    @Override
    public final boolean matchesViewClass(View view) {
        for (Class<?> clazz : (Class<?>[]) this.payload) {
            if (clazz.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object resolveTarget(ViewTarget target) {
        // Returns the same ViewHolder from payload for every target; the argument is not
        // consulted.
        return (ViewHolder) this.payload;
    }

    @Override
    public final void accept(Object sample) {
        switch (this.kind) {
            case 4: {
                ChunkQueue queue = (ChunkQueue) this.payload;
                ChunkSample chunkSample = (ChunkSample) sample;
                long startUs = chunkSample.startUs;
                TrackGroupArray trackGroups = chunkSample.trackGroups;
                byte[] data = chunkSample.data;
                // The sample's bytes are encoded together with its track groups before storage, so
                // the queue only ever holds encoded data.
                byte[] encoded = ChunkCodec.encode(data, trackGroups);
                ChunkEntry entry = new ChunkEntry(startUs, encoded);
                // The entry joins the queue whether or not it is emitted below, so entries held
                // back here stay queued.
                queue.entries.add(entry);
                long currentEndUs = queue.endTimeUs;
                // Emits at once when the queue's end time equals the fixed constant tested here,
                // or when the sample's time has reached that end. Example: with endTimeUs 5000, a
                // sample at 4000 is only queued, while one at 5000 or later is queued and emitted.
                if (currentEndUs == -9223372036854775807L || chunkSample.timeUs >= currentEndUs) {
                    queue.emit(entry);
                }
                return;
            }
            default:
                ((TrackGroupBuilder) this.payload).add((ChunkSample) sample);
                break;
        }
    }

    /**
     * Kind 1 bounds the write by a SampleSource's dataLength. Kind 24 passes a DataSource's
     * channel to the bounded writer. Every other kind uses the unbounded writer, so those kinds
     * still need a DataSource payload.
     */
    public final void writeSample(long timeUs, SampleBuffer buffer) {
        switch (this.kind) {
            case 1:
                SampleWriter.writeFrames(timeUs, buffer, ((SampleSource) this.payload).dataLength);
                break;
            case 24:
                SampleWriter.writeFrames(timeUs, buffer, ((DataSource) this.payload).channel);
                break;
            default:
                SampleWriter.writeFramesUnbounded(timeUs, buffer, ((DataSource) this.payload).channel);
                break;
        }
    }

    @Override
    public final void dispatch(Object listener) {
        switch (this.kind) {
            case 9:
                ((EventListener) listener).onMediaEvent((MediaEvent) this.payload);
                break;
            case 10:
                ((EventListener) listener).onTrackEvent((TrackEvent) this.payload);
                break;
            case 11:
                ((EventListener) listener).onFormatEvent((FormatEvent) this.payload);
                break;
            case 12:
                ((EventListener) listener).onMediaEvent(((PlaybackState) this.payload).session.playerState);
                break;
            case 13:
                ((EventListener) listener).onSeekEvent((SeekEvent) this.payload);
                break;
            case 14:
                ((EventListener) listener).onTracksChanged((List) this.payload);
                break;
            default:
                // Reached only for kinds outside 9 to 14, and here listener must be a PlayerState.
                switch (this.kind) {
                    case 17:
                        ((PlayerState) listener).timeline = (Timeline) this.payload;
                        break;
                    case 18: {
                        ProgressInfo progress = (ProgressInfo) this.payload;
                        PlayerState state = (PlayerState) listener;
                        // Adds to the state rather than replacing it: position 100 plus a progress
                        // position of 20 gives 120, and the same goes for duration, so applying
                        // the same ProgressInfo twice counts it twice.
                        state.position += progress.position;
                        state.duration += progress.duration;
                        break;
                    }
                    case 19: {
                        PlayerState state = (PlayerState) listener;
                        Payload payload = (Payload) this.payload;
                        // Overwrites any earlier sourceId with the value carried by the Payload.
                        state.sourceId = payload.value;
                        break;
                    }
                    default:
                        ((PlayerState) listener).getClass();
                        break;
                }
                break;
        }
    }

    @Override
    public final long scaleToSampleIndex(long timeUs) {
        TimeTrack track = (TimeTrack) this.payload;
        return RangesKt.coerceIn((track.timescale * timeUs) / 1000000, 0L, track.sampleCount - 1);
    }

    @Override
    public final void onMethodCall(MethodCallArgs call, MethodResult result) {
        MainActivity activity = (MainActivity) this.payload;
        String method = call.method;
        switch (method.hashCode()) {
            case -2070820684:
                if (method.equals("stopNithForeground")) {
                    try {
                        // TRUE only means stopService did not throw; it says nothing about whether
                        // the service was running.
                        activity.stopService(new Intent(activity, NithForegroundService.class));
                        ((ResultCallback) result).success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case -1941167991:
                if (method.equals("playAudioBytes")) {
                    // Empty or missing bytes are refused before any file is written. Otherwise the
                    // audio goes to cache/audio under a sanitized name and is played from a
                    // FileProvider URI whose authority is the package name plus ".fileprovider".
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String name = (String) call.argument("name");
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    try {
                        File audioDir = new File(activity.getCacheDir(), "audio");
                        audioDir.mkdirs();
                        String fileName = MainActivity.sanitizeFileName(
                                name == null ? "nith_audio_" + System.currentTimeMillis() + ".m4a" : name);
                        File audioFile = new File(audioDir, fileName);
                        FilesKt.writeBytes(audioFile, bytes);
                        Uri uri = FileProvider.getUriForFile(
                                activity, activity.getApplicationContext().getPackageName() + ".fileprovider",
                                audioFile);
                        // Stops and releases the previous player first, so only one plays at a
                        // time and its resources are freed.
                        MediaPlayer existing = activity.mediaPlayer;
                        if (existing != null) {
                            existing.stop();
                            existing.release();
                        }
                        // The field is cleared before the new player is prepared, so if
                        // preparation fails the activity does not keep a player that was already
                        // released.
                        activity.mediaPlayer = null;
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(activity.getApplicationContext(), uri);
                            mediaPlayer.setOnCompletionListener(new CompletionHandler(activity, 1));
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            mediaPlayer.release();
                            throw e;
                        }
                        // Stored only after start succeeds, so the field always holds a player
                        // that actually started.
                        activity.mediaPlayer = mediaPlayer;
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -1891873365:
                if (method.equals("playPcm16")) {
                    byte[] bytes = (byte[]) call.argument("bytes");
                    Integer argSampleRate = (Integer) call.argument("sampleRate");
                    // A missing sampleRate defaults to 8000 and a missing channel count to 1.
                    int sampleRate = argSampleRate != null ? argSampleRate.intValue() : 8000;
                    Integer argChannels = (Integer) call.argument("channels");
                    int channels = argChannels != null ? argChannels.intValue() : 1;
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    // Any count above 1 gives 12, otherwise 4. The same value goes to the
                    // minimum-buffer query and to the format's channel mask so the two agree.
                    int channelConfig = channels > 1 ? 12 : 4;
                    try {
                        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, 2);
                        // The buffer is at least the whole chunk: a minimum of 1280 with 3200
                        // bytes gives 3200, while 640 bytes gives 1280.
                        int bufferSize = Math.max(minBufferSize, bytes.length);
                        // An existing track is reused, so a later call with a different sampleRate
                        // or channel count still plays through the first call's format until
                        // stopPcmRelay clears the track.
                        AudioTrack audioTrack = activity.audioTrack;
                        if (audioTrack == null) {
                            AudioAttributes attributes = new AudioAttributes.Builder()
                                    .setUsage(2)
                                    .setContentType(1)
                                    .build();
                            AudioFormat format = new AudioFormat.Builder()
                                    .setEncoding(2)
                                    .setSampleRate(sampleRate)
                                    .setChannelMask(channelConfig)
                                    .build();
                            audioTrack = new AudioTrack.Builder()
                                    .setAudioAttributes(attributes)
                                    .setAudioFormat(format)
                                    .setBufferSizeInBytes(bufferSize)
                                    .setTransferMode(1)
                                    .build();
                        }
                        activity.audioTrack = audioTrack;
                        // play is called only when the state is not 3, so repeated calls keep
                        // writing to a track that is already running.
                        if (audioTrack.getPlayState() != 3) {
                            audioTrack.play();
                        }
                        audioTrack.write(bytes, 0, bytes.length);
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -1833238239:
                if (method.equals("getPhoneNumber")) {
                    // From SDK 26 the read-phone-numbers permission is checked; earlier versions
                    // check read-phone-state.
                    String permissionName = Build.VERSION.SDK_INT >= 26
                            ? "android.permission.READ_PHONE_NUMBERS"
                            : "android.permission.READ_PHONE_STATE";
                    if (activity.checkSelfPermission(permissionName) != 0) {
                        // Without the permission the callback is parked on the activity and no
                        // answer is sent here. The answer has to come from the activity's
                        // permission-result path, which receives request code 4107.
                        activity.phoneNumberResult = (ResultCallback) result;
                        activity.requestPermissions(new String[] { permissionName }, 4107);
                        return;
                    } else {
                        ((ResultCallback) result).success(activity.getPhoneNumber());
                        return;
                    }
                }
                break;
            case -1263203643:
                if (method.equals("openUrl")) {
                    String url = (String) call.argument("url");
                    // A null or blank URL answers FALSE without launching anything.
                    if (url == null || StringsKt.isBlank(url)) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        // The view intent is started from the activity with the new-task flag and
                        // the system picks the handler; TRUE is sent once startActivity returns.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        ((ResultCallback) result).success(Boolean.TRUE);
                        return;
                    }
                }
                break;
            case -1225644142:
                if (method.equals("setKeepScreenOn")) {
                    Boolean enabled = (Boolean) call.argument("active");
                    // A missing "active" argument counts as false, which clears the keep-screen-on
                    // flag.
                    boolean active = enabled != null ? enabled.booleanValue() : false;
                    try {
                        if (active) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -1143664457:
                if (method.equals("requestCallPermissions")) {
                    Boolean wantsVideo = (Boolean) call.argument("video");
                    boolean video = wantsVideo != null ? wantsVideo.booleanValue() : false;
                    // Always asks for RECORD_AUDIO, adds CAMERA for video, BLUETOOTH_CONNECT from
                    // SDK 31 and POST_NOTIFICATIONS from SDK 33. A video call on SDK 33 therefore
                    // checks four permissions.
                    List permissions = new ArrayList(
                            CollectionsKt.listOf(new String[] { "android.permission.RECORD_AUDIO" }));
                    if (video) {
                        permissions.add("android.permission.CAMERA");
                    }
                    if (Build.VERSION.SDK_INT >= 31) {
                        permissions.add("android.permission.BLUETOOTH_CONNECT");
                    }
                    if (Build.VERSION.SDK_INT >= 33) {
                        permissions.add("android.permission.POST_NOTIFICATIONS");
                    }
                    // Only permissions not yet granted are collected, so the system prompt shows
                    // just those.
                    List missing = new ArrayList();
                    for (Object permission : permissions) {
                        if (activity.checkSelfPermission((String) permission) != 0) {
                            missing.add(permission);
                        }
                    }
                    // If everything is granted the answer is TRUE at once. Otherwise the callback
                    // and the video flag are parked on the activity for the request with code
                    // 4110, and no answer is sent here.
                    if (missing.isEmpty()) {
                        ((ResultCallback) result).success(Boolean.TRUE);
                        return;
                    } else {
                        activity.permissionResult = (ResultCallback) result;
                        activity.videoRequested = video;
                        activity.requestPermissions((String[]) missing.toArray(new String[0]), 4110);
                        return;
                    }
                }
                break;
            case -1137353452:
                if (method.equals("startNithForeground")) {
                    String phoneNumber = (String) call.argument("phone");
                    try {
                        Intent intent = new Intent(activity, NithForegroundService.class);
                        // A missing phone is passed on as an empty string, so the service always
                        // finds the extra.
                        intent.putExtra("phone", phoneNumber != null ? phoneNumber : "");
                        // From SDK 26 the service is started through
                        // NotificationHelper.startForegroundService; older versions use plain
                        // startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationHelper.startForegroundService(activity, intent);
                        } else {
                            activity.startService(intent);
                        }
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -1118921774:
                if (method.equals("configureCallAudio")) {
                    Boolean wantsCall = (Boolean) call.argument("active");
                    // A missing "active" counts as false and a missing "speaker" as true. The
                    // result is handed to setAudioRoute, which is left to answer it.
                    boolean callActive = wantsCall != null ? wantsCall.booleanValue() : false;
                    Boolean wantsSpeaker = (Boolean) call.argument("speaker");
                    activity.setAudioRoute(callActive, wantsSpeaker != null ? wantsSpeaker.booleanValue() : true,
                            (ResultCallback) result);
                    return;
                }
                break;
            case -788388728:
                if (method.equals("showNotification")) {
                    String title = (String) call.argument("title");
                    String text = (String) call.argument("body");
                    Integer argId = (Integer) call.argument("id");
                    // A missing id defaults to 4108, so notifications sent without an id replace
                    // one another.
                    int notificationId = argId != null ? argId.intValue() : 4108;
                    Boolean fullScreenArg = (Boolean) call.argument("full_screen");
                    boolean fullScreen = fullScreenArg != null ? fullScreenArg.booleanValue() : false;
                    // On SDK 33 and later without notification permission, the permission is
                    // requested and FALSE is returned at once; nothing is shown, so the caller has
                    // to try again after the user grants it.
                    if (Build.VERSION.SDK_INT >= 33
                            && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                        activity.requestPermissions(new String[] { "android.permission.POST_NOTIFICATIONS" }, 4108);
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    } else {
                        // Full-screen notifications go to the call channel with high importance
                        // and lock-screen visibility; others go to the message channel with
                        // default importance. The channel is created on every call, from SDK 26
                        // onward.
                        String channelId = fullScreen ? "nith_calls" : "nith_messages";
                        if (Build.VERSION.SDK_INT >= 26) {
                            int importance = fullScreen
                                    ? NotificationManager.IMPORTANCE_HIGH
                                    : NotificationManager.IMPORTANCE_DEFAULT;
                            String channelName = fullScreen ? "Звонки НИТЬ" : "НИТЬ";
                            NotificationChannel channel = NotificationHelper.newNotificationChannel(
                                    importance, channelId, channelName);
                            NotificationHelper.enableVibration(channel);
                            if (fullScreen) {
                                NotificationHelper.showOnLockScreen(channel);
                            }
                            ((NotificationManager) activity.getSystemService("notification"))
                                    .createNotificationChannel(channel);
                        }
                        // Tapping reopens MainActivity. The clear-top and single-top flags bring
                        // an existing instance forward instead of stacking a new one.
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with UPDATE_CURRENT means every notification shares one
                        // PendingIntent whose extras the latest call replaces.
                        PendingIntent contentIntent = PendingIntent.getActivity(
                                activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                                ? NotificationHelper.newNotificationBuilder(activity, channelId)
                                : new Notification.Builder(activity);
                        // Full-screen notifications also keep the screen on; nothing in this
                        // branch clears that flag later.
                        if (fullScreen) {
                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        // Full-screen notifications are ongoing, use maximum priority and carry
                        // the full-screen intent; others use high priority and no full-screen
                        // intent. Both are public on the lock screen and cancel themselves when
                        // tapped. A missing title or body falls back to fixed text.
                        Notification notification = builder
                                .setSmallIcon(android.R.drawable.stat_notify_chat)
                                .setContentTitle(title == null ? "НИТЬ" : title)
                                .setContentText(text == null ? "Новое сообщение" : text)
                                .setStyle(new Notification.BigTextStyle()
                                        .bigText(text == null ? "Новое сообщение" : text))
                                .setCategory(fullScreen ? "call" : "msg")
                                .setPriority(fullScreen ? Notification.PRIORITY_MAX : Notification.PRIORITY_HIGH)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setOngoing(fullScreen)
                                .setFullScreenIntent(fullScreen ? contentIntent : null, fullScreen)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build();
                        ((NotificationManager) activity.getSystemService("notification"))
                                .notify(notificationId, notification);
                        ((ResultCallback) result).success(Boolean.TRUE);
                        return;
                    }
                }
                break;
            case -550301161:
                if (method.equals("getPermissionStatus")) {
                    // Before SDK 33 the images, video and audio entries all report the single
                    // READ_EXTERNAL_STORAGE check. Bluetooth counts as granted below SDK 31, and
                    // notifications count as granted below SDK 33.
                    boolean images = Build.VERSION.SDK_INT >= 33
                            ? activity.hasPermission("android.permission.READ_MEDIA_IMAGES")
                            : activity.hasPermission("android.permission.READ_EXTERNAL_STORAGE");
                    boolean video = Build.VERSION.SDK_INT >= 33
                            ? activity.hasPermission("android.permission.READ_MEDIA_VIDEO")
                            : activity.hasPermission("android.permission.READ_EXTERNAL_STORAGE");
                    boolean audio = Build.VERSION.SDK_INT >= 33
                            ? activity.hasPermission("android.permission.READ_MEDIA_AUDIO")
                            : activity.hasPermission("android.permission.READ_EXTERNAL_STORAGE");
                    boolean bluetooth = Build.VERSION.SDK_INT < 31
                            || activity.hasPermission("android.permission.BLUETOOTH_CONNECT");
                    boolean notifications = Build.VERSION.SDK_INT < 33
                            || activity.hasPermission("android.permission.POST_NOTIFICATIONS");
                    // Returns eight named booleans in one map, with each key fixed, so the caller
                    // receives the full set every time.
                    Map statusMap = MapsKt.mapOf(new Pair[] {
                            new Pair("microphone", activity.hasPermission("android.permission.RECORD_AUDIO")),
                            new Pair("camera", activity.hasPermission("android.permission.CAMERA")),
                            new Pair("contacts", activity.hasPermission("android.permission.READ_CONTACTS")),
                            new Pair("images", Boolean.valueOf(images)),
                            new Pair("video", Boolean.valueOf(video)),
                            new Pair("audio", Boolean.valueOf(audio)),
                            new Pair("bluetooth", Boolean.valueOf(bluetooth)),
                            new Pair("notifications", Boolean.valueOf(notifications))
                    });
                    ((ResultCallback) result).success(statusMap);
                    return;
                }
                break;
            case -539004417:
                if (method.equals("setCallSpeaker")) {
                    Boolean speaker = (Boolean) call.argument("speaker");
                    // Always marks the call route as active and changes only the speaker choice,
                    // which defaults to true; setAudioRoute is left to answer.
                    activity.setAudioRoute(true, speaker != null ? speaker.booleanValue() : true,
                            (ResultCallback) result);
                    return;
                }
                break;
            case -505062682:
                if (method.equals("openFile")) {
                    // Empty or missing bytes are refused. Otherwise the file is written under
                    // cache/opened, shared through FileProvider, and opened with a chooser.
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String name = (String) call.argument("name");
                    String mime = (String) call.argument("mime");
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    try {
                        File openDir = new File(activity.getCacheDir(), "opened");
                        openDir.mkdirs();
                        String fileName = MainActivity.sanitizeFileName(
                                name == null ? "nith_file_" + System.currentTimeMillis() : name);
                        File file = new File(openDir, fileName);
                        FilesKt.writeBytes(file, bytes);
                        Uri uri = FileProvider.getUriForFile(
                                activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                        // The MIME type is worked out from the file name and the supplied type by
                        // MainActivity.resolveMimeType, and the view intent is built from it.
                        String resolvedMime = MainActivity.resolveMimeType(file.getName(), mime);
                        Intent intent = activity.createViewIntent(uri, resolvedMime);
                        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()
                                && !resolvedMime.equals("*/*")) {
                            Intent fallback = activity.createViewIntent(uri, "*/*");
                            activity.startActivity(Intent.createChooser(fallback, "Открыть файл"));
                        } else {
                            activity.startActivity(Intent.createChooser(intent, "Открыть файл"));
                        }
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -379610475:
                if (method.equals("copyImageToClipboard")) {
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String name = (String) call.argument("name");
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    try {
                        File clipboardDir = new File(activity.getCacheDir(), "clipboard");
                        clipboardDir.mkdirs();
                        // A blank name is treated like a missing one, so the default nith_clip_
                        // name with a .jpg suffix is used.
                        if (name == null || StringsKt.isBlank(name)) {
                            name = null;
                        }
                        if (name == null) {
                            name = "nith_clip_" + System.currentTimeMillis() + ".jpg";
                        }
                        File clipFile = new File(clipboardDir, MainActivity.sanitizeFileName(name));
                        FilesKt.writeBytes(clipFile, bytes);
                        Uri uri = FileProvider.getUriForFile(
                                activity, activity.getApplicationContext().getPackageName() + ".fileprovider",
                                clipFile);
                        Object clipboard = activity.getSystemService("clipboard");
                        // The clipboard gets a content URI rather than the bytes, so the file in
                        // cache/clipboard has to stay in place for a paste to work.
                        ClipData clipData = ClipData.newUri(activity.getContentResolver(), "НИТЬ фото", uri);
                        ((ClipboardManager) clipboard).setPrimaryClip(clipData);
                        // Read permission on the URI is granted to this app's own package.
                        activity.grantUriPermission(
                                activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -92808465:
                if (method.equals("clearNithDownloads")) {
                    // Deletes the app-private downloads folder and the three cache folders that
                    // the other methods fill, adding up the counts that deleteRecursively returns.
                    File externalDownloads = new File(activity.getExternalFilesDir(null), "Downloads/NITH");
                    int deleted = MainActivity.deleteRecursively(externalDownloads)
                            + MainActivity.deleteRecursively(new File(activity.getCacheDir(), "opened"))
                            + MainActivity.deleteRecursively(new File(activity.getCacheDir(), "audio"))
                            + MainActivity.deleteRecursively(new File(activity.getCacheDir(), "clipboard"));
                    // From SDK 29 it also deletes MediaStore download rows whose relative path
                    // equals "Download/NITH/", adding each delete's row count to the total.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Cursor cursor = null;
                        try {
                            String[] projection = new String[] { MediaStore.MediaColumns._ID };
                            String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                            String[] selectionArgs = new String[] { "Download/NITH/" };
                            cursor = activity.getContentResolver().query(
                                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                                    null);
                            if (cursor != null) {
                                Cursor closeable = cursor;
                                // If iterating throws, closeFinally closes the cursor with the
                                // error attached, and the rethrow is then swallowed by the outer
                                // catch.
                                try {
                                    int idColumn = closeable.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                                    while (closeable.moveToNext()) {
                                        long id = closeable.getLong(idColumn);
                                        Uri uri = ContentUris.withAppendedId(
                                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                                        deleted += activity.getContentResolver().delete(uri, null, null);
                                    }
                                } catch (Throwable throwable) {
                                    CloseableKt.closeFinally(closeable, throwable);
                                    throw throwable;
                                }
                                // Closes the cursor on the normal path, once every row has been
                                // visited.
                                closeable.close();
                            }
                        } catch (Exception e) {
                            // MediaStore cleanup is best effort; the count so far is still reported.
                        }
                    }
                    ((ResultCallback) result).success(Integer.valueOf(deleted));
                    return;
                }
                break;
            case 1094034735:
                if (method.equals("getPendingCallPayload")) {
                    // Read-and-clear: the payload is handed over once, and a second call returns
                    // null until the activity stores a new one.
                    LinkedHashMap linkedHashMap = activity.callIntentData;
                    activity.callIntentData = null;
                    ((ResultCallback) result).success(linkedHashMap);
                    return;
                }
                break;
            case 1615930361:
                if (method.equals("stopPcmRelay")) {
                    try {
                        // Pauses, flushes and releases the PCM track, then clears the field so the
                        // next playPcm16 builds a new one. setAudioRoute gets no result object, so
                        // this branch sends its own answer.
                        AudioTrack t = activity.audioTrack;
                        if (t != null) {
                            t.pause();
                            t.flush();
                            t.release();
                        }
                        activity.audioTrack = null;
                        activity.setAudioRoute(false, Boolean.FALSE, null);
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case 1948995247:
                if (method.equals("requestMediaPermissions")) {
                    // Maps "audio", "video" or "images" to the matching media permission from SDK
                    // 33, or to READ_EXTERNAL_STORAGE on older versions. A null or unknown kind
                    // leaves permission null.
                    String mediaKind = (String) call.argument("kind");
                    String permission = null;
                    if (mediaKind == null) {
                        permission = null;
                    } else {
                        switch (mediaKind.hashCode()) {
                            case 93166550:
                                if (mediaKind.equals("audio")) {
                                    permission = Build.VERSION.SDK_INT >= 33
                                            ? "android.permission.READ_MEDIA_AUDIO"
                                            : "android.permission.READ_EXTERNAL_STORAGE";
                                }
                                break;
                            case 112202875:
                                if (mediaKind.equals("video")) {
                                    permission = Build.VERSION.SDK_INT >= 33
                                            ? "android.permission.READ_MEDIA_VIDEO"
                                            : "android.permission.READ_EXTERNAL_STORAGE";
                                }
                                break;
                            case -1185250696:
                                if (mediaKind.equals("images")) {
                                    permission = Build.VERSION.SDK_INT >= 33
                                            ? "android.permission.READ_MEDIA_IMAGES"
                                            : "android.permission.READ_EXTERNAL_STORAGE";
                                }
                                break;
                            default:
                                permission = null;
                                break;
                        }
                    }
                    // No permission to ask for, or one already granted, answers TRUE. Otherwise
                    // the request is made with code 4111 and FALSE is returned at once, without
                    // waiting for the user.
                    if (permission == null || activity.hasPermission(permission)) {
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } else {
                        activity.requestPermissions(new String[] { permission }, 4111);
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case 1989168727:
                if (method.equals("saveFileToDownloads")) {
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String name = (String) call.argument("name");
                    String mime = (String) call.argument("mime");
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    // A missing name becomes nith_file_ plus the current milliseconds, with no
                    // extension, and a missing MIME type becomes application/octet-stream.
                    String fileName = MainActivity.sanitizeFileName(
                            name == null ? "nith_file_" + System.currentTimeMillis() : name);
                    Uri uri = null;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "application/octet-stream");
                    // From SDK 29 the row is inserted as pending under Download/NITH. Below that,
                    // uri stays null and the bytes go to the app's own external files directory
                    // instead.
                    if (Build.VERSION.SDK_INT >= 29) {
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/NITH");
                        values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(1));
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        uri = activity.getContentResolver().insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    }
                    try {
                        if (uri != null) {
                            // The stream is written and closed, then IS_PENDING is cleared so the
                            // saved file becomes visible to other apps only after it is complete.
                            OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
                            if (outputStream != null) {
                                try {
                                    outputStream.write(bytes);
                                } catch (Throwable throwable) {
                                    CloseableKt.closeFinally(outputStream, throwable);
                                    throw throwable;
                                }
                            }
                            // Closes the stream on the success path, including when
                            // openOutputStream returned null.
                            CloseableKt.closeFinally(outputStream, null);
                            if (Build.VERSION.SDK_INT >= 29) {
                                values.clear();
                                values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(0));
                                activity.getContentResolver().update(uri, values, null, null);
                            }
                        } else {
                            File dir = new File(activity.getExternalFilesDir(null), "Downloads/NITH");
                            dir.mkdirs();
                            FilesKt.writeBytes(new File(dir, fileName), bytes);
                        }
                        ((ResultCallback) result).success(Boolean.TRUE);
                    } catch (Exception e) {
                        // Removes the half-written MediaStore row so that no empty pending entry
                        // is left behind.
                        if (uri != null) {
                            activity.getContentResolver().delete(uri, null, null);
                        }
                        ((ResultCallback) result).success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case 2091142169:
                if (method.equals("saveImageToGallery")) {
                    byte[] bytes = (byte[]) call.argument("bytes");
                    String name = (String) call.argument("name");
                    if (bytes == null || bytes.length == 0) {
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    }
                    // On SDK 28 and below, saving needs write-storage permission; without it the
                    // permission is requested and FALSE is returned at once.
                    if (Build.VERSION.SDK_INT <= 28
                            && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        activity.requestPermissions(
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 4109);
                        ((ResultCallback) result).success(Boolean.FALSE);
                        return;
                    } else {
                        // A blank name counts as missing, so the default nith_image_ name with a
                        // .jpg suffix is used. The MIME type is always image/jpeg.
                        if (name == null || StringsKt.isBlank(name)) {
                            name = null;
                        }
                        if (name == null) {
                            name = "nith_image_" + System.currentTimeMillis() + ".jpg";
                        }
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        if (Build.VERSION.SDK_INT >= 29) {
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/NITH");
                            values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(1));
                        }
                        // From SDK 29 the image is inserted as pending under Pictures/NITH. A null
                        // insert result answers FALSE without writing anything.
                        Uri uri = activity.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri == null) {
                            ((ResultCallback) result).success(Boolean.FALSE);
                            return;
                        } else {
                            try {
                                OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
                                if (outputStream != null) {
                                    try {
                                        outputStream.write(bytes);
                                    } catch (Throwable throwable) {
                                        CloseableKt.closeFinally(outputStream, throwable);
                                        throw throwable;
                                    }
                                }
                                // Closes the stream, then clears IS_PENDING from SDK 29 so the
                                // image appears in the gallery only when it is complete.
                                CloseableKt.closeFinally(outputStream, null);
                                if (Build.VERSION.SDK_INT >= 29) {
                                    values.clear();
                                    values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(0));
                                    activity.getContentResolver().update(uri, values, null, null);
                                }
                                ((ResultCallback) result).success(Boolean.TRUE);
                            } catch (Exception e) {
                                // Deletes the inserted row on any write failure before answering
                                // FALSE.
                                activity.getContentResolver().delete(uri, null, null);
                                ((ResultCallback) result).success(Boolean.FALSE);
                            }
                            return;
                        }
                    }
                }
                break;
            case 2097986995:
                if (method.equals("getSharedPayload")) {
                    // Read-and-clear, like the pending call payload: only the first call after
                    // data arrives receives it.
                    Object sharedData = activity.shareData;
                    activity.shareData = null;
                    ((ResultCallback) result).success(sharedData);
                    return;
                }
                break;
            default:
                break;
        }
        ((ResultCallback) result).notImplemented();
    }

    @Override
    public final void handleKeyEventReply(Object obj) {
        NithChannelHandler binding = (NithChannelHandler) this.payload;
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException exception) {
                // The parse failure is only logged; handled stays false and the reply below still
                // goes out.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + exception);
            }
        }
        ((KeyEventReplier) binding.payload).reply(handled);
    }
}
