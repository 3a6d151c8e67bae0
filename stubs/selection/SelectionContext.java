package selection;

/** Stand-in for the media library's track-selection context: plain data. */
public final class SelectionContext {
}
