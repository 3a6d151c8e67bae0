package common;

/** Stand-in for the media library's listener event: run once for each listener. */
public interface SampleCallback {
  void dispatch(Object listener);
}
