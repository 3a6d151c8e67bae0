package tracks;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the media library's list builder: collects items and builds the selection. */
public final class TrackGroupBuilder {
  private final List<Object> items = new ArrayList<>();

  public void add(Object item) {
    items.add(item);
  }

  public TrackSelectionArray build() {
    return new TrackSelectionArray(new ArrayList<>(items));
  }
}
