/*
 * Checks the AlertRing plugin end to end through Host: a start call posts one notification and
 * loops the chosen tone, a repeat of the same key only rewrites the text, a new key replaces the
 * player, and the notification's action, a swipe and a stop call each end the ring. It also checks
 * that five blocking states post nothing and play nothing, and the pure ordering of AlertPolicy,
 * the tone names and the expiry boundary. The ringing tests branch on EXPIRED, so they pass both
 * before and after the app's expiry, when a start posts nothing.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlertRingTest {
  /**
   * Read once from the wall clock when the class loads; every ringing test compares against it
   * instead of assuming the app is still live.
   */
  private static final boolean EXPIRED = AppExpiry.expired(System.currentTimeMillis());
  private final List<MediaPlayer> players = new ArrayList<>();
  private Host host;

  @Before
  public void setUp() {
    host = Host.start();
    // Set after Host.start, so players holds each MediaPlayer created from here on, in creation
    // order.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * Always asks for the beep tone; host.call settles the looper, so the notification and the
   * player already exist when this returns.
   */
  private void ring(String body, String key, boolean muted) throws Exception {
    host.call("AlertRing", "start", new JSONObject().put("title", "BTC 翻空").put("body", body)
        .put("key", key).put("muted", muted).put("ring", "beep"));
  }

  private ShadowMediaPlayer player() {
    // The newest player; after a ring has ended and another started, this is the new one, not the
    // stopped one.
    return shadowOf(players.get(players.size() - 1));
  }

  @Test
  public void ringLoopsTheChosenToneAndTheSameKeyRefreshesOnlyTheText() throws Exception {
    ring("收盘翻转", "k1", false);
    if (EXPIRED) {
      assertTrue(host.notifications().isEmpty());
      return;
    }
    assertEquals(Collections.singletonList("BTC 翻空 | 收盘翻转 [关闭提醒]"), host.notifications());
    // The player opens the same resource URI that Host registered as playable media for
    // alert_beep.
    assertEquals(DataSource.toDataSource("android.resource://local.preview.secrettrend/" + R.raw.alert_beep),
        player().getDataSource());
    assertTrue(players.get(0).isLooping() && player().getState() == ShadowMediaPlayer.State.STARTED);
    // Same key k1: the next two asserts expect no second player and only the body replaced in the
    // one notification.
    ring("放量", "k1", false);
    assertEquals(1, players.size());
    assertEquals(Collections.singletonList("BTC 翻空 | 放量 [关闭提醒]"), host.notifications());
    // A different key starts a second player, and the first reaches END, so only one tone plays at
    // a time.
    ring("新事件", "k2", false);
    assertEquals(2, players.size());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
  }

  @Test
  public void actionAndSwipeStopTheRing() throws Exception {
    if (EXPIRED) return;
    ring("a", "k", false);
    // press finds the action by its label on the posted notification and sends its pending intent,
    // then settles.
    host.press("关闭提醒");
    assertTrue(host.notifications().isEmpty());
    assertEquals(ShadowMediaPlayer.State.END, player().getState());
    ring("b", "k", false);
    // Sending the delete intent plays the user swiping the notification away.
    host.send(host.manager().getActiveNotifications()[0].getNotification().deleteIntent);
    assertTrue(host.notifications().isEmpty());
    assertEquals(ShadowMediaPlayer.State.END, player().getState());
    ring("c", "k", false);
    // Null options reach the plugin as an empty object, as Host.call builds them.
    host.call("AlertRing", "stop", null);
    assertTrue(host.notifications().isEmpty());
  }

  @Test
  public void blockedRingsPostNothing() throws Exception {
    // Each blocker is undone before the next ring, except the closed channel, which stays for the
    // last one, so each ring is blocked by one condition only; all five use an empty key.
    ring("muted", "", true);
    shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ring("no permission", "", false);
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    NotificationManager manager = host.manager();
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    ring("do not disturb", "", false);
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
    AudioManager audio = host.app.getSystemService(AudioManager.class);
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    ring("vibrate", "", false);
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    manager.createNotificationChannel(
        new NotificationChannel(AlertRing.CHANNEL_ID, "交易提醒", NotificationManager.IMPORTANCE_NONE));
    ring("channel off", "", false);
    assertTrue(host.notifications().isEmpty());
    // No player was ever created, so none of the five blocked rings started a tone, not just
    // posted nothing.
    assertTrue(players.isEmpty());
  }

  @Test
  public void policyOrderKeysAndTones() {
    // The six flags, read from these cases, are expired, muted, permission granted, channel
    // enabled, do not disturb and system silent; the first failing check wins, e.g. expired and
    // muted together give the expiry reason, and with permission and channel on and both quiet
    // flags off the reason is empty.
    assertEquals("已到期", AlertPolicy.blockReason(true, true, false, false, true, true));
    assertEquals("已静音", AlertPolicy.blockReason(false, true, false, false, true, true));
    assertEquals("没有通知权限，没有开始铃声", AlertPolicy.blockReason(false, false, false, false, true, true));
    assertEquals("通知渠道已关闭，没有开始铃声", AlertPolicy.blockReason(false, false, true, false, true, true));
    assertEquals("系统勿扰中，没有开始铃声", AlertPolicy.blockReason(false, false, true, true, true, true));
    assertEquals("系统静音，没有开始铃声", AlertPolicy.blockReason(false, false, true, true, false, true));
    assertEquals("", AlertPolicy.blockReason(false, false, true, true, false, false));
    assertTrue(AlertPolicy.sameEvent("k", "k"));
    // Only equal non-empty keys are the same event; empty and null keys never match, even each
    // other.
    assertTrue(!AlertPolicy.sameEvent("", "") && !AlertPolicy.sameEvent(null, null) && !AlertPolicy.sameEvent("k", "j"));
    assertEquals("alert_drip", AlertTones.rawName("drip"));
    // A null or unknown tone name falls back to alert_tinkerbell; a known one gets the alert_
    // prefix.
    assertEquals("alert_tinkerbell", AlertTones.rawName(null));
    assertEquals("alert_tinkerbell", AlertTones.rawName("siren"));
    // The boundary is inclusive: expired at EXPIRES_AT_MS itself, live one millisecond before.
    assertTrue(AppExpiry.expired(AppExpiry.EXPIRES_AT_MS) && !AppExpiry.expired(AppExpiry.EXPIRES_AT_MS - 1));
  }
}
