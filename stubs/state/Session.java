package state;

/** Stand-in for the media library's session: its player state. */
public final class Session {
  public final PlayerState playerState;

  public Session(PlayerState playerState) {
    this.playerState = playerState;
  }
}
