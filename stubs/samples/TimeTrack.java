package samples;

/** Stand-in for the media library's track timing: its timescale and sample count. */
public final class TimeTrack {
  public final long timescale;
  public final long sampleCount;

  public TimeTrack(long timescale, long sampleCount) {
    this.timescale = timescale;
    this.sampleCount = sampleCount;
  }
}
