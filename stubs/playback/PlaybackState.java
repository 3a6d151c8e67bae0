package playback;

import state.Session;

/** Stand-in for the media library's playback state: the session it belongs to. */
public final class PlaybackState {
  public final Session session;

  public PlaybackState(Session session) {
    this.session = session;
  }
}
