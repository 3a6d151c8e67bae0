package u5;

import java.util.Objects;

/** Stand-in for Kotlin's Intrinsics.areEqual. */
public final class TextUtil {
  private TextUtil() {}

  public static boolean areEqual(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
