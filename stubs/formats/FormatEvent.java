package formats;

/** Stand-in for the media library's format event: plain data. */
public final class FormatEvent {
}
