package media;

/** Stand-in for the media library's seek event: plain data. */
public final class SeekEvent {
}
