/*
 * Exposes the monitor to the web page as a Capacitor plugin named Monitor. start, book and sync
 * forward the page's strings to MonitorService as intents with an action and extras through
 * startForegroundService, while reset and stop use plain startService. The other methods read the
 * service preference and the fetched news, set the activity's orientation or open the
 * battery-optimization prompt.
 */
package local.preview.secrettrend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "Monitor")
public class MonitorPlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    // A missing text falls back to the default status text, and a missing news value to an empty
    // JSON array.
    String text = call.getString("text", "正在监控行情和快讯");
    Intent intent = new Intent(getContext(), MonitorService.class);
    intent.setAction(MonitorService.ACTION_START);
    intent.putExtra(MonitorService.EXTRA_TEXT, text);
    intent.putExtra(MonitorService.EXTRA_NEWS, call.getString("news", "[]"));
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  /** Sends the monitor book's config to the service. */
  @PluginMethod
  public void book(PluginCall call) {
    Intent intent = new Intent(getContext(), MonitorService.class);
    intent.setAction(MonitorService.ACTION_BOOK);
    // The config string is passed on unparsed and defaults to an empty object.
    intent.putExtra(MonitorService.EXTRA_CONFIG, call.getString("config", "{}"));
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  @PluginMethod
  public void sync(PluginCall call) {
    Intent intent = new Intent(getContext(), MonitorService.class);
    intent.setAction(MonitorService.ACTION_SYNC);
    intent.putExtra(MonitorService.EXTRA_TEXT, call.getString("text", "正在监控行情和快讯"));
    intent.putExtra(MonitorService.EXTRA_NEWS, call.getString("news", "[]"));
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  @PluginMethod
  public void reset(PluginCall call) {
    Intent intent = new Intent(getContext(), MonitorService.class);
    intent.setAction(MonitorService.ACTION_RESET);
    getContext().startService(intent);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent intent = new Intent(getContext(), MonitorService.class);
    intent.setAction(MonitorService.ACTION_STOP);
    getContext().startService(intent);
    call.resolve();
  }

  @PluginMethod
  public void preference(PluginCall call) {
    JSObject result = new JSObject();
    result.put("enabled", MonitorService.enabled(getContext()));
    call.resolve(result);
  }

  /**
   * Hands the fetched news to the page, with the age of the newest item
   * (-1 when nothing has been fetched).
   */
  @PluginMethod
  public void pullNews(PluginCall call) {
    // Each news body becomes an item holding only its url and body.
    JSONArray array = new JSONArray();
    for (MarketKeeper.NewsBody body : MarketSession.shared.keeper().newsSnapshot()) {
      JSObject item = new JSObject();
      item.put("url", body.url);
      item.put("body", body.body);
      array.put(item);
    }
    long at = MarketSession.shared.keeper().newestNewsAt();
    JSObject result = new JSObject();
    // The age is measured on SystemClock.elapsedRealtime, so newestNewsAt must use that clock; for
    // example 1,000 ms taken at 4,500 ms gives 3,500, and a time ahead of now is clamped to 0.
    result.put("fetchedAgeMs", at < 0 ? -1L : Math.max(0L, SystemClock.elapsedRealtime() - at));
    result.put("items", array);
    call.resolve(result);
  }

  /** Switches the activity between sensor landscape and portrait. */
  @PluginMethod
  public void setLandscape(PluginCall call) {
    // A missing or null on reads as portrait, since Boolean.TRUE.equals treats null as false.
    boolean landscape = Boolean.TRUE.equals(call.getBoolean("on", false));
    if (getActivity() == null) {
      call.reject("没有页面");
      return;
    }
    // The orientation is set on the UI thread, and the call resolves only after the request is
    // made.
    getActivity().runOnUiThread(() -> {
      getActivity().setRequestedOrientation(landscape
          ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      call.resolve();
    });
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    // Opens the system prompt to exempt this package from battery optimization; NEW_TASK lets it
    // start from a context that may not be an activity. The call resolves on launch, not when the
    // user answers.
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }
}
