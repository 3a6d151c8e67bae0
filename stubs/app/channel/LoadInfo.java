package app.channel;

/** Stand-in for the media library's load info: plain data. */
public final class LoadInfo {
}
