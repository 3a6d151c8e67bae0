/*
 * Handles both incoming-call buttons. Every click stops the ringing and finishes the call screen.
 * Action 0 first relaunches MainActivity with the call screen's extras.
 */
package n3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.nith_client.IncomingCallActivity;
import com.example.nith_client.MainActivity;

/** The incoming call screen's buttons: 0 accepts the call, 1 rejects it. */
public final class CallButtonListener implements View.OnClickListener {
  private final IncomingCallActivity activity;
  private final int action;

  public CallButtonListener(IncomingCallActivity activity, int action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void onClick(View view) {
    // Ringing stops before anything else, so neither accept nor reject leaves the ringtone or
    // vibration running after finish.
    activity.stopRinging();
    if (action == 0) {
      // The call extras go on to MainActivity, whose handleCallIntent keeps them for Dart.
      Intent intent = new Intent(activity, MainActivity.class);
      Bundle extras = activity.getIntent().getExtras();
      if (extras != null) {
        intent.putExtras(extras);
      }
      // NEW_TASK together with SINGLE_TOP lets a MainActivity already on top receive the extras in
      // onNewIntent, instead of a second copy being stacked.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      activity.startActivity(intent);
    }
    activity.finish();
  }
}
