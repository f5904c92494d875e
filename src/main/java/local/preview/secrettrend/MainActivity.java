/*
 * Registers the app's plugins on the Capacitor bridge activity and, when the activity is
 * finishing, tells MonitorService to release.
 */
package local.preview.secrettrend;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge.
    registerPlugin(MonitorPlugin.class);
    registerPlugin(BinanceSocketPlugin.class);
    registerPlugin(OverlayPlugin.class);
    registerPlugin(AlertRingPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // isFinishing skips the release when the activity is destroyed only for a configuration
    // change.
    if (isFinishing()) {
      Intent intent = new Intent(this, MonitorService.class);
      intent.setAction(MonitorService.ACTION_RELEASE);
      startService(intent);
    }
    super.onDestroy();
  }
}
