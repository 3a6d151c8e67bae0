package messaging;

/** Stand-in for Flutter's MethodChannel.Result: the reply to one method call. */
public interface MethodResult {
  void success(Object value);

  /**
   * No error() here, unlike Flutter's MethodChannel.Result.
   */
  void notImplemented();
}
