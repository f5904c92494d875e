/*
 * Unit tests for MarketKeeper's logic without Android: reconnect backoff, control-frame filtering,
 * generation checks on push, drain and round-trip time, the bounded buffer, and news deduplication
 * and timing.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MarketKeeperTest {
  @Test
  public void reconnectDelaysDoubleFromThreeSecondsUpToThirty() {
    long[] delays = new long[7];
    // Attempts -1 to 5: -1 and 0 both give 3000, then it doubles to 6000, 12000, 24000, and from
    // attempt 4 the doubled 48000 is capped at 30000.
    for (int attempt = -1; attempt < 6; attempt++) delays[attempt + 1] = MarketKeeper.reconnectDelay(attempt);
    assertEquals("[3000, 3000, 6000, 12000, 24000, 30000, 30000]", java.util.Arrays.toString(delays));
    // The cap also holds at Integer.MAX_VALUE, with no overflow into a small or negative delay.
    assertEquals(30000, MarketKeeper.reconnectDelay(Integer.MAX_VALUE));
  }

  @Test
  public void controlFramesAreNotData() {
    // Null, blank, bare ping and pong, and JSON ping, subscribe and pong replies all count as
    // control frames.
    for (String frame : new String[] {null, " ", "ping", "pong", "{\"ping\":1}", "{\"event\":\"subscribe\"}",
        "{\"op\":\"pong\"}", "{\"channel\":\"futures.ping\"}"}) {
      assertTrue(frame, MarketKeeper.isControlFrame(frame));
    }
    assertFalse(MarketKeeper.isControlFrame("{\"e\":\"kline\"}"));
    assertFalse(MarketKeeper.isControlFrame("hello"));
  }

  @Test
  public void staleGenerationsAreIgnoredAndDrainAcknowledges() {
    MarketKeeper keeper = new MarketKeeper();
    // Each replace returns a new generation; only the latest one accepts data.
    int old = keeper.replace("a");
    int current = keeper.replace("b");
    // -1 means dropped: here for a stale generation, on the next line for a control frame on the
    // current one.
    assertEquals(-1, keeper.push(old, "x", 1));
    assertEquals(-1, keeper.push(current, "ping", 1));
    // Sequence numbers start at 1, and after a drain the next push continues at 2 rather than
    // restarting.
    assertEquals(1, keeper.push(current, "x", 5));
    // A stale generation's round-trip time is ignored, so rttMs stays -1.
    keeper.noteRtt(old, 99);
    assertEquals(-1, keeper.rttMs());
    assertTrue(keeper.drain(old).isEmpty());
    assertEquals(1, keeper.drain(current).size());
    assertTrue(keeper.drain(current).isEmpty());
    assertEquals(2, keeper.push(current, "y", 6));
    // bump keeps the last market time, replace clears it.
    keeper.bump();
    assertEquals(6, keeper.lastMarketElapsed());
    keeper.replace("c");
    assertEquals(-1, keeper.lastMarketElapsed());
  }

  @Test
  public void bufferKeepsTheNewestFourHundred() {
    MarketKeeper keeper = new MarketKeeper();
    int generation = keeper.replace("a");
    // 450 pushes keep only the newest 400: the first 50 are dropped, so the oldest kept has seq
    // 51.
    for (int i = 1; i <= 450; i++) keeper.push(generation, "m" + i, i);
    List<MarketKeeper.Message> messages = keeper.drain(generation);
    assertEquals(400, messages.size());
    assertEquals(51, messages.get(0).seq);
    assertEquals("m450", messages.get(399).text);
  }

  @Test
  public void newsIsHashedAndDueEveryTwoMinutes() {
    MarketKeeper keeper = new MarketKeeper();
    assertEquals(-1, keeper.newestNewsAt());
    assertTrue(keeper.rememberNews("u", "body", 10));
    // The same body for the same URL reports no change, yet it still moves newestNewsAt to 20.
    assertFalse(keeper.rememberNews("u", "body", 20));
    assertEquals(20, keeper.newestNewsAt());
    assertTrue(keeper.rememberNews("u", "other", 30));
    // A changed body replaces the URL's entry rather than adding one.
    assertEquals(1, keeper.newsSnapshot().size());
    assertEquals(16, MarketKeeper.hash("body").length());
    // A last poll of -1 is always due; otherwise due once 120000 ms have passed: 130000 - 10000 =
    // 120000 is due, 129999 is not.
    assertTrue(MarketKeeper.newsDue(-1, 0));
    assertFalse(MarketKeeper.newsDue(10000, 129999));
    assertTrue(MarketKeeper.newsDue(10000, 130000));
    keeper.clearTransient();
    assertEquals(-1, keeper.newestNewsAt());
  }
}
