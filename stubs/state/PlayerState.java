package state;

import media.MediaEvent;
import media.Timeline;

/** Stand-in for the media library's player state, itself a media event. */
public final class PlayerState extends MediaEvent {
  public Timeline timeline;
  public long position;
  public long duration;
  public String sourceId;
}
