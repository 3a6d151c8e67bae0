package messaging;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: a method name and its named arguments from the Dart side. */
public final class MethodCallArgs {
  public final String method;
  private final Map<String, Object> arguments;

  public MethodCallArgs(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The named argument, or null when it or the whole argument map is missing. */
  public Object argument(String name) {
    return arguments == null ? null : arguments.get(name);
  }
}
