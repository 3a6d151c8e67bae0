/*
 * Reads the URI list from a share intent's EXTRA_STREAM using the typed
 * getParcelableArrayListExtra overload, which exists only from API 33.
 */
package a5;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** Reads a share intent's stream list on API 33 and later. */
public final class ParcelableListHelper {
  private ParcelableListHelper() {}

  public static ArrayList<Uri> getParcelableList(Intent intent) {
    return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
  }
}
