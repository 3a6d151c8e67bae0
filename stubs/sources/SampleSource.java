package sources;

/** Stand-in for the media library's sample source: how much data it holds. */
public final class SampleSource {
  public final long dataLength;

  public SampleSource(long dataLength) {
    this.dataLength = dataLength;
  }
}
