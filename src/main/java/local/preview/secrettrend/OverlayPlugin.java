/*
 * Lets the web page check and request overlay permission and show or hide the floating panel
 * through Capacitor, turning each call into an intent for OverlayService. load stores this
 * instance in OverlayService.plugin, so the service can send a "closed" event back to the page
 * when the user closes the panel. Every call resolves at once; request only opens the system
 * settings screen and does not wait for the user's answer, so the page calls can afterwards to
 * learn the result.
 */
package local.preview.secrettrend;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Bridges a page-owned floating panel to the overlay service. */
@CapacitorPlugin(name = "Overlay")
public class OverlayPlugin extends Plugin {
  @Override
  public void load() {
    OverlayService.plugin = this;
  }

  @PluginMethod
  public void can(PluginCall call) {
    JSObject value = new JSObject();
    value.put(
        "granted",
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.canDrawOverlays(getContext()));
    call.resolve(value);
  }

  @PluginMethod
  public void request(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !Settings.canDrawOverlays(getContext())
        && getActivity() != null) {
      Intent intent =
          new Intent(
              Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + getContext().getPackageName()));
      getActivity().startActivity(intent);
    }
    call.resolve();
  }

  @PluginMethod
  public void update(PluginCall call) {
    Intent intent = new Intent(getContext(), OverlayService.class);
    intent.setAction(OverlayService.ACTION_UPDATE);
    intent.putExtra(OverlayService.EXTRA_LINES, call.getString("lines", ""));
    intent.putExtra(OverlayService.EXTRA_CARDS, call.getString("cards", "[]"));
    // Opacity defaults to 0, which the service maps to full alpha.
    intent.putExtra(OverlayService.EXTRA_OPACITY, call.getInt("opacity", 0));
    intent.putExtra(OverlayService.EXTRA_FLASH, call.getBoolean("flash", false));
    getContext().startService(intent);
    call.resolve();
  }

  @PluginMethod
  public void hide(PluginCall call) {
    Intent intent = new Intent(getContext(), OverlayService.class);
    intent.setAction(OverlayService.ACTION_HIDE);
    getContext().startService(intent);
    call.resolve();
  }

  void notifyClosed() {
    notifyListeners("closed", new JSObject());
  }
}
