package tracks;

import java.util.List;

/** Stand-in for the media library's built selection: the tracks in the order they were added. */
public final class TrackSelectionArray {
  public final List<Object> tracks;

  public TrackSelectionArray(List<Object> tracks) {
    this.tracks = tracks;
  }
}
