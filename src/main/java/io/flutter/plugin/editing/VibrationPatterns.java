/*
 * Builds a repeating waveform. Repeat index 0 restarts the pattern from its first entry, so
 * vibration runs until it is cancelled.
 */
package io.flutter.plugin.editing;

import android.os.VibrationEffect;

/** Vibration effects on API 26 and later. */
public final class VibrationPatterns {
  private VibrationPatterns() {}

  /** The pattern, repeated from index 0 until cancelled, as the legacy vibrate(pattern, 0). */
  public static VibrationEffect createWaveform(long[] pattern) {
    return VibrationEffect.createWaveform(pattern, 0);
  }
}
