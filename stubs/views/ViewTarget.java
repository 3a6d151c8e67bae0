package views;

/** Stand-in for the view test library's view target: plain data. */
public final class ViewTarget {
}
