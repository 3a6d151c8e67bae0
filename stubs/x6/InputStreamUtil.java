package x6;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for Kotlin's InputStream.readBytes. */
public final class InputStreamUtil {
  private InputStreamUtil() {}

  public static byte[] readBytes(InputStream stream) throws IOException {
    return stream.readAllBytes();
  }
}
