package media;

/** Stand-in for the media library's media event: plain data. */
public class MediaEvent {
}
