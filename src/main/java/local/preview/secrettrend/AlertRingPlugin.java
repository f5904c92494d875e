/*
 * Exposes the alert ring to the web layer as start and stop calls, with defaults applied on the
 * JavaScript side.
 */
package local.preview.secrettrend;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlertRing")
public class AlertRingPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    // Resolves with started true once the work is queued. The block rules run later on the main
    // thread, so this does not mean sound is playing.
    AlertRing.start(
        getContext(),
        call.getString("title", "交易提醒"),
        call.getString("body", ""),
        call.getString("key", ""),
        call.getBoolean("muted", false),
        call.getString("ring", "tinkerbell")
    );
    JSObject result = new JSObject();
    result.put("started", true);
    call.resolve(result);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    AlertRing.stop(getContext());
    call.resolve();
  }
}
