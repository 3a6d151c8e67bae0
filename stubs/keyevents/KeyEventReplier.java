package keyevents;

/** Stand-in for Flutter's key-event response callback: told whether the framework handled a key. */
public interface KeyEventReplier {
  void reply(boolean handled);
}
