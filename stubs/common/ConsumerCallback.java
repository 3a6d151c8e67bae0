package common;

/** Stand-in for the media library's consumer callback. */
public interface ConsumerCallback {
  void accept(Object item);
}
