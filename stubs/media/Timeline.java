package media;

/** Stand-in for the media library's timeline: plain data. */
public final class Timeline {
}
