package media;

/** Stand-in for the media library's track event: plain data. */
public final class TrackEvent {
}
