package chunks;

/** Stand-in for the media library's queued chunk: its time and encoded data. */
public final class ChunkEntry {
  public final long timeUs;
  public final byte[] data;

  public ChunkEntry(long timeUs, byte[] data) {
    this.timeUs = timeUs;
    this.data = data;
  }
}
