/*
 * Lets an activity appear over the lock screen and wake the display, using the Activity methods
 * added in API 27.
 */
package n3;

import android.app.Activity;

/** Lock-screen window settings on API 27 and later. */
public final class ActivityWindowHelper {
  private ActivityWindowHelper() {}

  public static void setShowWhenLocked(Activity activity) {
    activity.setShowWhenLocked(true);
  }

  public static void setTurnScreenOn(Activity activity) {
    activity.setTurnScreenOn(true);
  }
}
