/*
 * Handles the notification's stop broadcast. Only intents carrying the stop action end the ring;
 * others are ignored.
 */
package local.preview.secrettrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlertRingReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && AlertRing.ACTION_STOP.equals(intent.getAction())) {
      AlertRing.stop(context);
    }
  }
}
