package messaging;

/** Stand-in for Flutter's MethodChannel.MethodCallHandler. */
public interface MethodCallHandler {
  void onMethodCall(MethodCallArgs call, MethodResult result);
}
