package chunks;

import tracks.TrackGroupArray;

/** Stand-in for the media library's chunk sample: its start and sample time, track groups and data. */
public final class ChunkSample {
  public final long startUs;
  public final long timeUs;
  public final TrackGroupArray trackGroups;
  public final byte[] data;

  public ChunkSample(long startUs, long timeUs, TrackGroupArray trackGroups, byte[] data) {
    this.startUs = startUs;
    this.timeUs = timeUs;
    this.trackGroups = trackGroups;
    this.data = data;
  }
}
