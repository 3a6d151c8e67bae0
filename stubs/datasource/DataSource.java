package datasource;

/** Stand-in for the media library's data source: the channel bound its writes keep to. */
public final class DataSource {
  public final long channel;

  public DataSource(long channel) {
    this.channel = channel;
  }
}
