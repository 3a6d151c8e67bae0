/*
 * Shows a full-screen incoming-call screen that rings and vibrates until the activity is
 * destroyed. onCreate first asks the window to appear over the lock screen and wake the display.
 * It then starts a looping ringtone and a repeating vibration, and builds the layout in code from
 * intent extras. stopRinging stops whichever of the ringtone and vibrator fields is non-null and
 * clears both, and onDestroy calls it so ringing cannot outlive the screen. Button clicks go to
 * CallButtonListener, with 0 for accept and 1 for reject.
 */
package com.example.nith_client;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudwebrtc.webrtc.audio.AudioRingtoneHelper;

import io.flutter.plugin.editing.VibrationPatterns;

import kotlin.text.StringsKt;

import n3.ActivityWindowHelper;
import n3.CallButtonListener;

public final class IncomingCallActivity extends Activity {
  public static final int DEFAULT_VALUE = 0;
  public Ringtone ringtone;
  public Vibrator vibrator;

  /**
   * Each release step has its own try, so a failure stopping the ringtone still lets the vibrator
   * be cancelled. Both fields are nulled either way, so a second call finds nothing to stop.
   */
  public final void stopRinging() {
    try {
      Ringtone r = ringtone;
      if (r != null) {
        r.stop();
      }
    } catch (Exception e) {
      /* ignore */
    }
    ringtone = null;
    try {
      Vibrator v = vibrator;
      if (v != null) {
        v.cancel();
      }
    } catch (Exception e) {
      /* ignore */
    }
    vibrator = null;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The helper calls run only on API 27 and above, while the window flags below are added on
    // every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      ActivityWindowHelper.setShowWhenLocked(this);
      ActivityWindowHelper.setTurnScreenOn(this);
    }

    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    );

    // Play the default ringtone; the field is set only once playback has started
    try {
      Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      Ringtone tone = RingtoneManager.getRingtone(getApplicationContext(), ringUri);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The looping helper is called only on API 28 and above.
        AudioRingtoneHelper.setLooping(tone);
      }
      tone.play();
      ringtone = tone;
    } catch (Exception e) {
      // ignore
    }

    // Vibrate with a repeating pattern
    try {
      Object vObj = getSystemService(Context.VIBRATOR_SERVICE);
      Vibrator v = (Vibrator) vObj;
      // The vibrator is stored before vibrate is attempted, so stopRinging can still cancel it if
      // starting the pattern throws.
      vibrator = v;
      // Durations are in milliseconds, alternating off and on and starting with an off period of
      // 0. One cycle therefore has four 650 ms pulses and lasts 4200 ms.
      long[] pattern = new long[] { 0, 650, 350, 650, 900, 650, 350, 650 };
      // On older versions the legacy call with repeat index 0 restarts the pattern from its first
      // element until it is cancelled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationPatterns.createWaveform(pattern));
      } else {
        //noinspection deprecation
        v.vibrate(pattern, 0);
      }
    } catch (Exception e) {
      // ignore
    }

    boolean isVideo = getIntent().getBooleanExtra("nith_call_video", false);
    String title = getIntent().getStringExtra("nith_call_title");
    // A missing or whitespace-only title falls back to the default subscriber label.
    if (title == null || StringsKt.isBlank(title)) {
      title = "Абонент НИТЬ";
    }

    TextView kindView = new TextView(this);
    kindView.setText(isVideo ? "Видеозвонок НИТЬ" : "Аудиозвонок НИТЬ");
    kindView.setTextColor(0xFFFFFFFF);
    kindView.setTextSize(28);
    kindView.setGravity(Gravity.CENTER);

    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextColor(0xFFE8D7FF);
    titleView.setTextSize(24);
    titleView.setGravity(Gravity.CENTER);

    Button accept = new Button(this);
    accept.setText("Принять");
    accept.setTextSize(20);
    accept.setTextColor(0xFFFFFFFF);
    accept.setBackgroundColor(0xFF20B15A);
    // The second argument selects the listener's action: 0 here for accept, 1 below for reject.
    accept.setOnClickListener(new CallButtonListener(this, 0));

    Button reject = new Button(this);
    reject.setText("Отклонить");
    reject.setTextSize(20);
    reject.setTextColor(0xFFFFFFFF);
    reject.setBackgroundColor(0xFFD83A3A);
    reject.setOnClickListener(new CallButtonListener(this, 1));

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(20, 40, 20, 0);

    // Width 0 with weight 1 splits the row equally between the two 120-pixel-high buttons. Reject
    // is added first, so it sits at the start of the row.
    LinearLayout.LayoutParams lpReject = new LinearLayout.LayoutParams(0, 120, 1);
    lpReject.setMarginEnd(18);
    actions.addView(reject, lpReject);

    LinearLayout.LayoutParams lpAccept = new LinearLayout.LayoutParams(0, 120, 1);
    lpAccept.setMarginStart(18);
    actions.addView(accept, lpAccept);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(32, 32, 32, 32);
    root.setBackgroundColor(0xFF110A22);
    root.addView(kindView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));
    LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
    titleLp.topMargin = 24;
    root.addView(titleView, titleLp);
    root.addView(actions, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    setContentView(root);
  }

  @Override
  public final void onDestroy() {
    // Ringing is stopped before the superclass teardown runs.
    stopRinging();
    super.onDestroy();
  }
}
