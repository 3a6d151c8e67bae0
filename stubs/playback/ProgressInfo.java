package playback;

/** Stand-in for the media library's progress step: position and duration to add. */
public final class ProgressInfo {
  public final long position;
  public final long duration;

  public ProgressInfo(long position, long duration) {
    this.position = position;
    this.duration = duration;
  }
}
