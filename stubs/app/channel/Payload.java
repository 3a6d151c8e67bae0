package app.channel;

/** Stand-in for the media library's load payload: the source id it carries. */
public final class Payload {
  public final String value;

  public Payload(String value) {
    this.value = value;
  }
}
