package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for Kotlin's File.writeBytes. */
public final class FileUtil {
  private FileUtil() {}

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    Files.write(file.toPath(), bytes);
  }
}
