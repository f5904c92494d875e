/*
 * Exercises the monitor's book path end to end: each test books a config through Host, whose
 * rounds fetch bars from LocalMarket over REST and keep a socket to it. The tests then check the
 * notification, the floating panel and the messages the market receives. Host's advance moves the
 * clock on, and until polls for results that arrive asynchronously. Both objects are rebuilt for
 * every test. When AppExpiry reports the app expired the tests return early, the first after
 * checking that no notification was shown. The last test skips the service and feeds ops straight
 * into the engine script inside a JavaScript isolate.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.javascriptengine.JavaScriptIsolate;
import androidx.javascriptengine.JavaScriptSandbox;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorBookTest {
  /**
   * Text the resident notification carries once the engine has read the market's 30 bars; the
   * panel card repeats its parts.
   */
  private static final String RESIDENT = "BTCUSDT 130.0 +3.17% · 量能 3.00x · 方向 翻空";
  private LocalMarket market;
  private Host host;

  @Before
  public void setUp() throws Exception {
    market = new LocalMarket(0);
    market.klines = LocalMarket.klines(30, 3);
    host = Host.start();
  }

  @After
  public void tearDown() throws Exception {
    host.call("Monitor", "reset", null);
    // Lets the closed book's queued round run out before the clock starts over in the next test.
    host.advance(2000);
    // A real pause lets the work released by the advance finish before the market closes.
    Thread.sleep(200);
    market.close();
  }

  private String book(boolean monitorOn, boolean floatOn) throws Exception {
    return book(monitorOn, floatOn, market.url("wss", "fstream.binance.com", "/ws"));
  }

  /**
   * Builds a one-symbol config with REST and socket addresses, a "sub" message that the first test
   * sees arrive first, and "hb" as heartbeat. Opacity 150 lies above 0..100, so the panel shows
   * alpha 0.0.
   */
  private String book(boolean monitorOn, boolean floatOn, String ws) throws Exception {
    JSONObject symbol = new JSONObject().put("symbol", "BTCUSDT")
        .put("rest", market.url("https", "localhost", "/klines"))
        .put("ws", ws)
        .put("messages", new JSONArray().put("sub")).put("heartbeat", "hb");
    JSONObject config = new JSONObject().put("monitorOn", monitorOn).put("floatOn", floatOn)
        .put("opacity", 150).put("symbols", new JSONArray().put(symbol));
    return host.call("Monitor", "book", new JSONObject().put("config", config.toString()));
  }

  private boolean notified(String text) {
    return host.notifications().contains("秘密趋势V2 行情监控 | " + text + " [停止]");
  }

  @Test
  public void bookShowsEngineLinesAndCardsFromTheMarket() throws Exception {
    // The market sends a bare ping on the socket, which the engine answers with "pong".
    market.frames = Arrays.asList("ping");
    book(true, true);
    if (AppExpiry.expired(System.currentTimeMillis())) {
      assertTrue(host.notifications().isEmpty());
      return;
    }
    host.until(() -> notified(RESIDENT) && !host.panel().isEmpty());
    // The meta ends in a direction flip, so the row carries flash besides the alpha from the
    // clamped opacity.
    assertEquals(Arrays.asList(
        "BTCUSDT | 展开 | 关闭 | 130.0 | +3.17% | 量能 3.00x · 方向 翻空 (alpha 0.0, flash)"), host.panel());
    // The subscribe message goes out when the socket opens, before the reply to the market's ping.
    host.until(() -> market.received.size() >= 2);
    assertEquals("sub", market.received.poll());
    assertEquals("pong", market.received.poll());
    // One more 2000 ms round sends the heartbeat, which heads the queue once the two earlier
    // messages are polled.
    host.advance(2000);
    host.until(() -> "hb".equals(market.received.peek()));
  }

  @Test
  public void snapshotAfterTenRoundsIsReadBackByTheNextEngine() throws Exception {
    if (AppExpiry.expired(System.currentTimeMillis())) return;
    book(true, false);
    host.until(() -> notified(RESIDENT));
    File snapshot = new File(host.app.getFilesDir(), "monitor-book.json");
    // Up to 15 rounds of 2000 ms, each with a real 200 ms pause, give the snapshot time to be
    // written; the loop stops as soon as the file exists.
    for (int round = 0; round < 15 && !snapshot.isFile(); round++) {
      host.advance(2000);
      Thread.sleep(200);
    }
    host.until(snapshot::isFile);
    assertTrue(new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8).contains("BTCUSDT"));
    // A stop closes the engine; the next one starts empty, the market serves nothing, and the
    // cards come back from the snapshot.
    host.call("Monitor", "stop", null);
    market.klines = "";
    book(true, false);
    host.advance(2000);
    host.until(() -> notified(RESIDENT));
  }

  @Test
  public void bothSwitchesOffCloseTheSocketsAndHideThePanel() throws Exception {
    if (AppExpiry.expired(System.currentTimeMillis())) return;
    book(true, true);
    // Waiting for "sub" proves the socket was open before the off config arrives.
    host.until(() -> !host.panel().isEmpty() && "sub".equals(market.received.peek()));
    book(false, false);
    // Code 1000 is the WebSocket normal closure.
    host.until(() -> host.panel().isEmpty() && market.received.contains("close 1000"));
    // The round queued before the off config runs out: no socket opens again, the panel stays hidden.
    int opened = market.sockets.size();
    host.waitMs(4500);
    assertEquals(opened, market.sockets.size());
    assertTrue(host.panel().isEmpty());
    // monitorOn false also clears the enabled flag the preference call reports.
    assertFalse(host.reply(host.call("Monitor", "preference", null)).getJSONObject("data").getBoolean("enabled"));
  }

  @Test
  public void aSocketThatFailsOrIsClosedOpensAgainInTheNextRound() throws Exception {
    if (AppExpiry.expired(System.currentTimeMillis())) return;
    int port;
    // Port 0 lets the system pick a free port; closing the probe at once leaves that port with no
    // listener.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Nothing listens on the socket's port yet, so its connect fails.
    book(true, false, "wss://fstream.binance.com:" + port + "/ws");
    host.until(() -> notified(RESIDENT));
    // Gives the first connect time to fail before anything listens.
    Thread.sleep(500);
    try (LocalMarket late = new LocalMarket(port)) {
      // A wait longer than one 2000 ms round lets the next round connect to the now listening
      // market.
      host.waitMs(2500);
      host.until(() -> late.sockets.size() == 1);
      // The server side closes with 1001; the following round must open a second socket.
      late.sockets.peek().close(1001, "going away");
      host.waitMs(2500);
      host.until(() -> late.sockets.size() == 2);
    }
  }

  /**
   * Passes the input as a quoted JS string literal, so the engine gets JSON text, and parses the
   * string result back; each call waits at most 5 s.
   */
  private static JSONObject handle(JavaScriptIsolate engine, JSONObject input) throws Exception {
    return new JSONObject(engine.evaluateJavaScriptAsync(
        "SecretTrendEngine.handle(" + JSONObject.quote(input.toString()) + ")").get(5, TimeUnit.SECONDS));
  }

  private static JSONObject op(String name) throws Exception {
    return new JSONObject().put("op", name);
  }

  /**
   * Loads the given number of bars as a REST body at time 1000 and returns the first card's meta
   * from a plan at that time.
   */
  private static String meta(JavaScriptIsolate engine, int bars) throws Exception {
    handle(engine, op("ingestRest").put("symbol", "BTCUSDT").put("body", LocalMarket.klines(bars, 1)).put("now", 1000));
    return handle(engine, op("plan").put("now", 1000)).getJSONArray("cards").getJSONObject(0).getString("meta");
  }

  @Test
  public void engineRules() throws Exception {
    JavaScriptIsolate engine = JavaScriptSandbox.createConnectedInstanceAsync(host.app).get().createIsolate();
    // The asset is read with one read call into a 64 KiB buffer, so only the bytes that call
    // returns are evaluated.
    byte[] script = new byte[64 * 1024];
    int length = host.app.getAssets().open("monitor-engine.js").read(script);
    // Evaluating the script defines SecretTrendEngine in the isolate's scope, where every later
    // handle call finds it.
    engine.evaluateJavaScriptAsync(new String(script, 0, length, StandardCharsets.UTF_8)).get();
    JSONObject watched = new JSONObject().put("symbol", "BTCUSDT").put("rest", "r").put("ws", "w");
    // The watched symbol is also the page symbol; its "r" and "w" addresses come back later as
    // request and socket URLs.
    handle(engine, op("configure").put("pageSymbol", "BTCUSDT").put("symbols", new JSONArray().put(watched)));

    // Volume needs 21 closed bars, direction two.
    assertEquals("量能未就绪 · 方向未就绪", meta(engine, 2));
    assertEquals("量能未就绪 · 方向 翻空", meta(engine, 21));
    assertEquals("量能 1.00x · 方向 翻空", meta(engine, 22));

    // A flip flashes in every plan while its bar is the last closed one.
    assertEquals(1, handle(engine, op("plan").put("now", 1000)).getJSONArray("flash").length());
    assertEquals(1, handle(engine, op("plan").put("now", 1000)).getJSONArray("flash").length());
    // A closed bar arriving over the socket takes over as last closed bar, and the flash list
    // empties.
    handle(engine, op("ingestWs").put("symbol", "BTCUSDT").put("text", LocalMarket.klineEvent(1_700_001_320_000L, "122", "124", "100", true)));
    assertEquals(0, handle(engine, op("plan").put("now", 1000)).getJSONArray("flash").length());

    // A bare ping and a JSON ping both get a pong, the number echoed; text that fails to parse
    // gets an empty reply rather than an error.
    assertEquals("pong", handle(engine, op("ingestWs").put("text", "ping")).getString("reply"));
    assertEquals("{\"pong\":7}", handle(engine, op("ingestWs").put("text", "{\"ping\":7}")).getString("reply"));
    assertEquals("", handle(engine, op("ingestWs").put("symbol", "BTCUSDT").put("text", "{bad")).getString("reply"));

    // REST bars are asked for again once older than 60 s.
    assertEquals(0, handle(engine, op("plan").put("now", 61_000)).getJSONArray("requests").length());
    assertEquals("r", handle(engine, op("plan").put("now", 61_001)).getJSONArray("requests").getJSONObject(0).getString("url"));

    // While the chart page holds its socket, the page symbol's frames come through it.
    assertEquals(0, handle(engine, op("plan").put("now", 1000).put("pageSocketHeld", true)).getJSONArray("sockets").length());
    assertEquals("w", handle(engine, op("plan").put("now", 1000)).getJSONArray("sockets").getJSONObject(0).getString("url"));
  }
}
