package m4;

import android.app.Activity;
import android.os.Bundle;

import g4.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import messaging.MethodCallArgs;
import messaging.MethodCallHandler;

/**
 * Stand-in for Flutter's FlutterActivity and its engine, which are not in this repo. In onCreate it
 * lets the subclass register its method-call handlers, and invokeMethod plays the Dart side of a
 * channel: it calls the registered handler and hands back the reply.
 */
public abstract class FlutterActivityBase extends Activity {
  private final Map<String, MethodCallHandler> handlers = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureFlutterEngine();
  }

  /** Called once from onCreate, where Flutter's host configures its engine. */
  protected abstract void configureFlutterEngine();

  public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /** Calls a method over the channel as the Dart side would; the reply may come later. */
  public final ResultCallback invokeMethod(String channel, String method, Map<String, Object> arguments) {
    ResultCallback result = new ResultCallback();
    // An unregistered channel throws NullPointerException here; Flutter instead fails the Dart
    // call with MissingPluginException.
    handlers.get(channel).onMethodCall(new MethodCallArgs(method, arguments), result);
    return result;
  }
}
