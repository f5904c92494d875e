/*
 * Tests the Overlay plugin: update parses a card list and draws one panel row per card, which
 * host.panel() renders as text. Hide and a revoked draw-over permission remove the panel. A drag
 * stores the panel's place in the secret_trend_overlay preferences, and the two buttons open the
 * main activity or close the panel. FloatCards.parse is tested on its own for its input rules.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  /**
   * The second card has no change, tone or meta, so its row falls back to a dash and an empty
   * meta, and it carries no close button.
   */
  private static final String CARDS = "[{\"pair\":\"BTCUSDT\",\"price\":\"97000.1\",\"change\":\"+0.52%\","
      + "\"tone\":\"up\",\"meta\":\"量能 1.20x · 方向 多\"},{\"pair\":\"ETHUSDT\",\"price\":\"3100\"}]";
  private Host host;

  @Before
  public void setUp() {
    host = Host.start();
  }

  private void update(String cards, String lines, int opacity, boolean flash) throws Exception {
    host.call("Overlay", "update", new JSONObject().put("cards", cards).put("lines", lines)
        .put("opacity", opacity).put("flash", flash));
  }

  private boolean granted() throws Exception {
    return host.reply(host.call("Overlay", "can", null)).getJSONObject("data").getBoolean("granted");
  }

  /**
   * With the permission granted, request starts no activity; once revoked, it opens the overlay
   * permission screen for this package.
   */
  @Test
  public void canAndRequestFollowTheOverlayPermission() throws Exception {
    assertTrue(granted());
    host.call("Overlay", "request", null);
    assertNull(shadowOf(host.app).getNextStartedActivity());
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(granted());
    host.call("Overlay", "request", null);
    Intent intent = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
    assertEquals("package:local.preview.secrettrend", intent.getDataString());
  }

  @Test
  public void updateShowsCardsAndHideOrARevokedPermissionRemovesThem() throws Exception {
    // Opacity 30 gives alpha 0.7, matching alpha = 1 − opacity/100; flash marks every row.
    update(CARDS, "", 30, true);
    assertEquals(Arrays.asList(
        "BTCUSDT | 展开 | 关闭 | 97000.1 | +0.52% | 量能 1.20x · 方向 多 (alpha 0.7, flash)",
        "ETHUSDT | 展开 | 3100 | — |  (alpha 0.7, flash)"), host.panel());
    // Opacity is clamped to 0..100, and with no cards the lines make the one card.
    update("[]", "a\nb", 150, false);
    // 150 clamps to 100, giving alpha 0.0, and the two lines are joined by a space into the meta.
    assertEquals(Collections.singletonList("未选择 | 展开 | 关闭 | — | — | a b (alpha 0.0)"), host.panel());
    // Unparseable cards and empty lines still leave one placeholder card; −5 clamps to 0, so alpha
    // is 1.0.
    update("bad", "", -5, false);
    assertEquals(Collections.singletonList("未选择 | 展开 | 关闭 | — | — | 量能未就绪 · 方向未就绪 (alpha 1.0)"), host.panel());
    host.call("Overlay", "hide", null);
    assertTrue(host.panel().isEmpty());
    update(CARDS, "", 0, false);
    // Revoking after the panel is up makes the next update remove it instead of redrawing.
    ShadowSettings.setCanDrawOverlays(false);
    update(CARDS, "", 0, false);
    assertTrue(host.panel().isEmpty());
  }

  @Test
  public void dragSavesThePlaceAndTheButtonsOpenOrClose() throws Exception {
    // Registered so that pressing close sends a closed event to the page.
    host.call("Overlay", "addListener", new JSONObject().put("eventName", "closed"));
    update(CARDS, "", 0, false);
    // The finger goes down on the second card's price, which is not clickable, and the panel
    // passes the touch on as a window does.
    ViewGroup card = (ViewGroup) host.panelView().getChildAt(1);
    View price = card.getChildAt(1);
    // Touch point 10 px inside the price view, in the panel's coordinates: the card's offset plus
    // the price's offset within the card.
    float x = card.getLeft() + price.getLeft() + 10;
    float y = card.getTop() + price.getTop() + 10;
    long now = SystemClock.uptimeMillis();
    host.panelView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    host.panelView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 100, y + 50, 0));
    SharedPreferences saved = host.app.getSharedPreferences("secret_trend_overlay", 0);
    // The saved place is the panel's place after following the finger's (100, 50) move.
    assertEquals(124, saved.getInt("x", 0));
    assertEquals(210, saved.getInt("y", 0));

    host.press("展开");
    Intent open = shadowOf(host.app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // NEW_TASK is needed because the panel starts the activity from outside any activity.
    assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // Drops earlier page replies so only what close sends is left.
    host.takePage();
    host.press("关闭");
    assertTrue(host.panel().isEmpty());
    // The closed event comes back on the addListener callback with empty data.
    assertEquals(Collections.singletonList("{\"save\":true,\"callbackId\":\"1\",\"pluginId\":\"Overlay\","
        + "\"methodName\":\"addListener\",\"success\":true,\"data\":{}}"), host.takePage());
  }

  @Test
  public void floatCardsParseRules() {
    // Of four entries the number is skipped and two cards come back: the blank pair becomes the
    // placeholder with dashes for the empty price and missing change, and the unknown tone
    // "sideways" reads as flat.
    List<FloatCards.Card> cards = FloatCards.parse(
        "[1,{\"pair\":\" \",\"price\":\"\",\"tone\":\"sideways\"},{\"pair\":\"A\",\"tone\":\"down\"},{\"pair\":\"B\"}]");
    assertEquals(2, cards.size());
    assertEquals("未选择|—|—|flat|", line(cards.get(0)));
    assertEquals("A|—|—|down|", line(cards.get(1)));
    // A truncated list yields no cards at all, not the ones before the break, and null gives an
    // empty list.
    assertTrue(FloatCards.parse("[{\"pair\":\"A\"},").isEmpty());
    assertTrue(FloatCards.parse(null).isEmpty());
  }

  private static String line(FloatCards.Card card) {
    return card.pair + "|" + card.price + "|" + card.change + "|" + card.tone + "|" + card.meta;
  }
}
