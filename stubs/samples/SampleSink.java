package samples;

/** Stand-in for the media library's seek map: a time to a sample index. */
public interface SampleSink {
  long scaleToSampleIndex(long timeUs);
}
