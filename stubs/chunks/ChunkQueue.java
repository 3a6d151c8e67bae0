package chunks;

import common.ConsumerCallback;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the media library's chunk queue: its entries, end time and output. */
public final class ChunkQueue {
  public final List<ChunkEntry> entries = new ArrayList<>();
  public final long endTimeUs;
  private final ConsumerCallback output;

  public ChunkQueue(long endTimeUs, ConsumerCallback output) {
    this.endTimeUs = endTimeUs;
    this.output = output;
  }

  public void emit(ChunkEntry entry) {
    output.accept(entry);
  }
}
