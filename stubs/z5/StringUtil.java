package z5;

/** Stand-in for Kotlin's isBlank and substringAfterLast. */
public final class StringUtil {
  private StringUtil() {}

  public static boolean isBlank(CharSequence text) {
    return text.toString().trim().isEmpty();
  }

  public static String substringAfterLast(String text, char delimiter, String missing) {
    int index = text.lastIndexOf(delimiter);
    return index < 0 ? missing : text.substring(index + 1);
  }
}
