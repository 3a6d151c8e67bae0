package views;

/** Stand-in for the view test library's view holder: plain data. */
public final class ViewHolder {
}
