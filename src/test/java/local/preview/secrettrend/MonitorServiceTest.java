/*
 * Tests how the Monitor plugin drives MonitorService: start posts one foreground notification with
 * the given text and sets an enabled flag, read back through the preference call. The stop button,
 * stop, book with monitorOn false and reset each change that flag in their own way. Task removal
 * and finishing the host drop the notification but keep the flag. Most tests return at once when
 * EXPIRED holds.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
  /**
   * Read once when the class loads, so every test sees the same answer.
   */
  private static final boolean EXPIRED = AppExpiry.expired(System.currentTimeMillis());
  private Host host;

  @Before
  public void setUp() {
    host = Host.start();
  }

  private boolean enabled() throws Exception {
    return host.reply(host.call("Monitor", "preference", null)).getJSONObject("data").getBoolean("enabled");
  }

  private void start(String text) throws Exception {
    host.call("Monitor", "start", new JSONObject().put("text", text));
  }

  @Test
  public void startShowsTheTextSendsTheLabelAndTicksEveryMinute() throws Exception {
    // Registered before start so the page receives start's label event, as callback 1 with save
    // set.
    host.call("BinanceSocket", "addListener", new JSONObject().put("eventName", "label"));
    start("BTC 监控中");
    // Once expired, start shows nothing and sends no label.
    if (EXPIRED) {
      assertTrue(host.notifications().isEmpty());
      assertTrue(host.takePage().stream().noneMatch(reply -> reply.contains("\"label\"")));
      return;
    }
    assertEquals(Collections.singletonList("秘密趋势V2 行情监控 | BTC 监控中 [停止]"), host.notifications());
    assertTrue(host.takePage().contains(
        "{\"save\":true,\"callbackId\":\"1\",\"pluginId\":\"BinanceSocket\",\"methodName\":\"addListener\","
            + "\"success\":true,\"data\":{\"label\":\"BTC 监控中\"}}"));
    assertTrue(enabled());
    // A minute later the service has posted a new foreground Notification object, while the
    // visible text and count stay the same.
    Notification before = shadowOf(host.service(MonitorService.class)).getLastForegroundNotification();
    host.advance(60_000);
    assertNotSame(before, shadowOf(host.service(MonitorService.class)).getLastForegroundNotification());
    assertEquals(Collections.singletonList("秘密趋势V2 行情监控 | BTC 监控中 [停止]"), host.notifications());
  }

  @Test
  public void stopButtonRecordsTheChoiceAndStartUndoesIt() throws Exception {
    if (EXPIRED) return;
    start("a");
    // The notification's stop button removes it and records the off choice; a fresh start sets it
    // back.
    host.press("停止");
    assertTrue(host.notifications().isEmpty());
    assertFalse(enabled());
    start("b");
    assertTrue(enabled());
    host.call("Monitor", "stop", null);
    assertTrue(host.notifications().isEmpty());
    assertFalse(enabled());
  }

  @Test
  public void resetForgetsTheFlagAndCancelsEveryNotification() throws Exception {
    if (EXPIRED) return;
    start("a");
    host.call("Monitor", "stop", null);
    host.call("AlertRing", "start", new JSONObject().put("title", "t").put("key", "k"));
    host.call("Monitor", "book", new JSONObject().put("config", "{\"monitorOn\":false}"));
    // The off config is applied asynchronously, so this polls until the flag clears.
    host.until(() -> !enabled());
    assertEquals(2, host.notifications().size());
    // Reset cancels both notifications that are up, and with the flag forgotten, preference reads
    // enabled again.
    host.call("Monitor", "reset", null);
    assertTrue(host.notifications().isEmpty());
    assertTrue(enabled());
  }

  @Test
  public void releaseAndTaskRemovalLeaveTheFlag() throws Exception {
    if (EXPIRED) return;
    start("a");
    // Called directly with a null intent; the notification goes but the flag stays, so start works
    // again.
    host.service(MonitorService.class).onTaskRemoved(null);
    host.settle();
    assertTrue(host.notifications().isEmpty());
    start("b");
    assertEquals(Collections.singletonList("秘密趋势V2 行情监控 | b [停止]"), host.notifications());
    host.finish();
    assertTrue(host.notifications().isEmpty());
    // Finishing the host clears the notification yet leaves the stored flag on.
    assertTrue(MonitorService.enabled(host.app));
  }

  @Test
  public void landscapeAndBatterySettings() throws Exception {
    host.call("Monitor", "setLandscape", new JSONObject().put("on", true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity().getRequestedOrientation());
    // A call with no data counts as off and brings back portrait.
    host.call("Monitor", "setLandscape", null);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity().getRequestedOrientation());
    host.call("Monitor", "openBatterySettings", null);
    Intent intent = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
    // The request names this package as a package: URI.
    assertEquals("package:local.preview.secrettrend", intent.getDataString());
  }

  @Test
  public void newsListsAreReadLeniently() throws Exception {
    if (EXPIRED) return;
    // A malformed news list still starts the monitor.
    host.call("Monitor", "start", new JSONObject().put("text", "a").put("news", "[\"x\","));
    assertEquals(Arrays.asList("秘密趋势V2 行情监控 | a [停止]"), host.notifications());
  }
}
