package messaging;

/** Stand-in for Flutter's BinaryMessenger reply callback, as the key-event channel uses it. */
public interface ReplyHandler {
  void handleKeyEventReply(Object reply);
}
