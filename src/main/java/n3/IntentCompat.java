/*
 * Reads a share intent's single EXTRA_STREAM URI using the typed getParcelableExtra overload that
 * exists from API 33.
 */
package n3;

import android.content.Intent;
import android.net.Uri;

/** Reads a share intent's single stream on API 33 and later. */
public final class IntentCompat {
  private IntentCompat() {}

  public static Uri getParcelableStream(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
  }
}
