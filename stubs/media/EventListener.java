package media;

import formats.FormatEvent;

import java.util.List;

/** Stand-in for the media library's event listener. */
public interface EventListener {
  void onMediaEvent(MediaEvent event);

  void onTrackEvent(TrackEvent event);

  void onFormatEvent(FormatEvent event);

  void onSeekEvent(SeekEvent event);

  void onTracksChanged(List tracks);
}
