package selection;

import media.TrackGroupInfo;

import tracks.TrackSelectionArray;

/** Stand-in for the media library's track-selection factory. */
public interface TrackSelectionFactory {
  TrackSelectionArray createTrackSelection(int groupIndex, TrackGroupInfo group, int[] supportedTypes);
}
