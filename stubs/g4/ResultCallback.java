package g4;

import messaging.MethodResult;

/**
 * Stand-in for the reply that Flutter's engine carries back to Dart: it keeps what it was answered,
 * so that the caller reads it.
 */
public class ResultCallback implements MethodResult {
  public boolean answered;
  public boolean notImplemented;
  public Object value;

  @Override
  public void success(Object value) {
    // Repeat replies overwrite; Flutter throws IllegalStateException instead.
    this.answered = true;
    this.value = value;
  }

  @Override
  public void notImplemented() {
    this.answered = true;
    this.notImplemented = true;
  }
}
