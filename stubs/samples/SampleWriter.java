package samples;

import common.SampleBuffer;

/** Stand-in for the media library's sample writer: writes sample times into a buffer. */
public final class SampleWriter {
  private SampleWriter() {}

  /** Writes the time while the buffer holds fewer than limit samples. */
  public static void writeFrames(long timeUs, SampleBuffer buffer, long limit) {
    if (buffer.timesUs.size() < limit) {
      buffer.timesUs.add(timeUs);
    }
  }

  /** Writes the time whatever the channel's bound. */
  public static void writeFramesUnbounded(long timeUs, SampleBuffer buffer, long channel) {
    buffer.timesUs.add(timeUs);
  }
}
