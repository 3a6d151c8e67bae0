package selection;

import media.TrackGroupInfo;

/** Stand-in for the media library's adaptive track: one entry of a group as selected. */
public final class AdaptiveTrack {
  public final int groupIndex;
  public final TrackGroupInfo group;
  public final int index;
  public final SelectionContext context;
  public final int supportType;

  public AdaptiveTrack(int groupIndex, TrackGroupInfo group, int index, SelectionContext context, int supportType) {
    this.groupIndex = groupIndex;
    this.group = group;
    this.index = index;
    this.context = context;
    this.supportType = supportType;
  }
}
