package common;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the media library's sample buffer: the sample times written to it. */
public final class SampleBuffer {
  public final List<Long> timesUs = new ArrayList<>();
}
