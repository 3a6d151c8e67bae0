/*
 * Routes call audio to a chosen device through AudioManager.setCommunicationDevice, available from
 * API 31, and returns whether the system accepted the device.
 */
package n0;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** Picks the call's audio device on API 31 and later. */
public final class AudioRouteHelper {
  private AudioRouteHelper() {}

  public static boolean setCommunicationDevice(AudioManager manager, AudioDeviceInfo device) {
    return manager.setCommunicationDevice(device);
  }
}
