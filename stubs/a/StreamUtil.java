package a;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Kotlin's listOf and Closeable.closeFinally. */
public final class StreamUtil {
  private StreamUtil() {}

  public static List listOf(Object[] items) {
    return Arrays.asList(items);
  }

  /** Closes a possibly null closeable; a close failure is added to cause when there is one. */
  public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
    if (closeable == null) {
      return;
    }
    if (cause == null) {
      closeable.close();
      return;
    }
    try {
      closeable.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }
}
