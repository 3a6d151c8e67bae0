/*
 * Wraps Ringtone.setLooping(true), a call that exists only from API 28, so callers can keep it
 * behind a version check.
 */
package com.cloudwebrtc.webrtc.audio;

import android.media.Ringtone;

/** Ringtone settings on API 28 and later. */
public final class AudioRingtoneHelper {
  private AudioRingtoneHelper() {}

  /** The ringtone loops until it is stopped. */
  public static void setLooping(Ringtone ringtone) {
    ringtone.setLooping(true);
  }
}
