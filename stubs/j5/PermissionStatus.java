package j5;

/** Stand-in for Kotlin's Pair: a key and its value. */
public final class PermissionStatus {
  public final Object first;
  public final Object second;

  public PermissionStatus(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
