package tracks;

/** Stand-in for the media library's track group array: how many groups it holds. */
public final class TrackGroupArray {
  public final int length;

  public TrackGroupArray(int length) {
    this.length = length;
  }

  public static TrackGroupBuilder builder() {
    return new TrackGroupBuilder();
  }
}
