/*
 * Releases a MediaPlayer once its playback completes. It also clears MainActivity's shared
 * mediaPlayer field, but only while that field still points at the finished player.
 */
package callbacks;

import android.media.MediaPlayer;

import com.example.nith_client.MainActivity;

/** Frees a player once its audio has played to the end. */
public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
  private final MainActivity activity;

  public CompletionHandler(MainActivity activity, int kind) {
    this.activity = activity;
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    // Release comes first, so the finished player is freed whether or not it is still the
    // activity's current one.
    player.release();
    // A newer player may have replaced this one in the meantime; that one keeps playing.
    if (activity.mediaPlayer == player) {
      activity.mediaPlayer = null;
    }
  }
}
