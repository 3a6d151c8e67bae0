package media;

/** Stand-in for the media library's track group: how many tracks it holds. */
public final class TrackGroupInfo {
  public final int length;

  public TrackGroupInfo(int length) {
    this.length = length;
  }
}
