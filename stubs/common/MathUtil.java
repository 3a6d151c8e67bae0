package common;

/** Stand-in for Kotlin's coerceIn on longs. */
public final class MathUtil {
  private MathUtil() {}

  public static long clamp(long value, long minimum, long maximum) {
    return Math.max(minimum, Math.min(value, maximum));
  }
}
