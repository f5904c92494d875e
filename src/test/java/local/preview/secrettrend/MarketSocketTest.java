/*
 * Drives the BinanceSocket and Monitor plugins through Host against a LocalMarket on a free port,
 * reached over TLS under the official host names. setUp registers six listeners first, so their
 * callback ids 1 to 6 map back to event names, and events() turns each saved reply into an {event,
 * data} record. The tests cover subscribing, answering pings, buffering for drain, rejecting other
 * hosts, reconnecting after a close or failure but not after a disconnect, probing, news polling
 * and the host rules. Most wait with host.until, since the plugins answer from their own threads.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarketSocketTest {
  private static final boolean EXPIRED = AppExpiry.expired(System.currentTimeMillis());
  private LocalMarket market;
  private Host host;
  /**
   * Accumulates across calls, because takePage empties Host's page list and each events() call
   * appends only the new replies.
   */
  private final List<JSONObject> events = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server pick a free port; url() reads it back with getPort.
    market = new LocalMarket(0);
    host = Host.start();
    // Order matters: a fresh Host numbers calls from 1, so these six get ids 1 to 6, which
    // eventName indexes.
    for (String name : new String[] {"open", "message", "closed", "failure", "news", "label"}) {
      host.call("BinanceSocket", "addListener", new JSONObject().put("eventName", name));
    }
  }

  @After
  public void tearDown() throws Exception {
    host.call("Monitor", "reset", null);
    market.close();
  }

  /** The events sent to the page so far, each as {event, data}. */
  private List<JSONObject> events() throws Exception {
    for (String item : host.takePage()) {
      JSONObject reply = new JSONObject(item);
      // Listener events come back with save true and data; one-off call answers lack save and are
      // skipped.
      if (reply.optBoolean("save") && reply.has("data")) {
        events.add(new JSONObject().put("event", eventName(reply.getString("callbackId")))
            .put("data", reply.getJSONObject("data")));
      }
    }
    return events;
  }

  private static String eventName(String callbackId) {
    // e.g. callback id "3" is index 2, the closed listener.
    return new String[] {"open", "message", "closed", "failure", "news", "label"}[Integer.parseInt(callbackId) - 1];
  }

  private int count(String name) throws Exception {
    int count = 0;
    // Calls events() each time, so it sees new replies and can serve as an until condition.
    for (JSONObject event : events()) if (name.equals(event.getString("event"))) count++;
    return count;
  }

  private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = host.call(plugin, method, options);
    // The reply arrives from the plugin's thread, so this waits up to until's 15 s limit.
    host.until(() -> host.reply(id) != null);
    return host.reply(id);
  }

  /**
   * Binds an ephemeral port and closes it again, giving a port where a connect is expected to be
   * refused.
   */
  private static int refusedPort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private JSONObject connect(String url, String subscribe) throws Exception {
    return call("BinanceSocket", "connect", new JSONObject().put("url", url).put("subscribe", subscribe));
  }

  @Test
  public void connectSubscribesAnswersPingsAndBuffersMessagesForDrain() throws Exception {
    // Two data frames with a ping between them, sent by the server as soon as the socket opens.
    market.frames = Arrays.asList("{\"e\":\"a\"}", "ping", "{\"e\":\"b\"}");
    connect(market.url("wss", "fstream.binance.com", "/ws"), "[\"s1\",\"s2\"]");
    // After expiry the connect is refused before any request reaches the server.
    if (EXPIRED) {
      Thread.sleep(500);
      assertEquals(0, market.server.getRequestCount());
      return;
    }
    host.until(() -> market.received.size() >= 3);
    // The two subscribe entries arrive as separate frames, then the pong that answers the server's
    // ping.
    assertEquals(Arrays.asList("s1", "s2", "pong"), new ArrayList<>(market.received));
    // The ping is not passed on, so only the two data frames become message events.
    host.until(() -> count("message") == 2);
    assertEquals(1, count("open"));
    JSONArray texts = call("BinanceSocket", "drain", null).getJSONObject("data").getJSONArray("texts");
    // Drain returns both buffered frames with seq 1 and 2; the ping took no sequence number.
    assertEquals("[{\"seq\":1,\"text\":\"{\\\"e\\\":\\\"a\\\"}\"},{\"seq\":2,\"text\":\"{\\\"e\\\":\\\"b\\\"}\"}]", texts.toString());
    JSONObject again = call("BinanceSocket", "drain", null).getJSONObject("data");
    assertEquals(0, again.getJSONArray("texts").length());
    // The second drain is empty, but by now the round-trip time and market age are both known, not
    // -1.
    assertTrue(again.getLong("rttMs") >= 0 && again.getLong("lastMarketAgeMs") >= 0);
    call("BinanceSocket", "send", new JSONObject().put("text", "hello"));
    host.until(() -> market.received.contains("hello"));

    // A host that is not the official one fails with an error instead of connecting.
    JSONObject rejected = connect("wss://example.com/ws", "[]");
    assertEquals("已阻止非官方行情地址", rejected.getJSONObject("error").getString("message"));
  }

  @Test
  public void heldSessionReconnectsAfterCloseAndFailureButNotAfterDisconnect() throws Exception {
    if (EXPIRED) return;
    // Monitor start holds the session, and the reconnects below rely on that hold.
    call("Monitor", "start", new JSONObject().put("text", "held"));
    connect(market.url("wss", "fstream.binance.com", "/ws"), "[]");
    host.until(() -> market.sockets.size() == 1);
    // Closing from the server's side must raise one closed event and then a second socket.
    market.sockets.peek().close(1001, "going away");
    host.until(() -> count("closed") == 1);
    // The first reconnect comes after MarketKeeper's 3 s backoff.
    host.until(() -> market.sockets.size() == 2);

    // A refused connect raises a failure event whose data says it will retry.
    connect("wss://fstream.binance.com:" + refusedPort() + "/ws", "[]");
    host.until(() -> count("failure") == 1);
    for (JSONObject event : events()) {
      if ("failure".equals(event.getString("event"))) assertTrue(event.getJSONObject("data").getBoolean("retrying"));
    }

    connect(market.url("wss", "fstream.binance.com", "/ws"), "[]");
    host.until(() -> market.sockets.size() == 3);
    call("BinanceSocket", "disconnect", null);
    // 3.5 s is past the 3 s first backoff, so a reconnect would have opened a fourth socket by
    // now.
    Thread.sleep(3500);
    assertEquals(3, market.sockets.size());
  }

  @Test
  public void holdCallsTheLabelCallbackOutsideTheLock() throws Exception {
    if (EXPIRED) return;
    // An array so the lambda can store the thread it starts.
    Thread[] reader = new Thread[1];
    // The callback waits for another thread that reads the session.
    MarketSession.shared.setLabelCallback(host.app, value -> {
      reader[0] = new Thread(MarketSession.shared::label);
      reader[0].start();
      try {
        reader[0].join(2000);
      } catch (InterruptedException ignored) {}
    });
    MarketSession.shared.hold("held", null);
    MarketSession.shared.setLabelCallback(host.app, null);
    assertFalse(reader[0].isAlive());
  }

  @Test
  public void probeReportsTheHandshakeOrItsFailure() throws Exception {
    JSONObject ok = call("BinanceSocket", "probe",
        new JSONObject().put("url", market.url("wss", "fstream.binance.com", "/ws"))).getJSONObject("data");
    assertTrue(ok.getBoolean("ok"));
    // 101 is the switching-protocols status of a completed socket handshake.
    assertEquals(101, ok.getInt("status"));
    JSONObject refused = call("BinanceSocket", "probe",
        new JSONObject().put("url", "wss://fstream.binance.com:" + refusedPort() + "/ws")).getJSONObject("data");
    assertFalse(refused.getBoolean("ok"));
    // The refused port is reported by the exception's simple class name.
    assertEquals("ConnectException", refused.getString("errorType"));
  }

  @Test
  public void startPollsOfficialNewsAndRaisesNewsOncePerChangedBody() throws Exception {
    // One official news URL and one on localhost; the asserts below expect only the official one
    // to be fetched.
    String news = new JSONArray().put(market.url("https", "rss.odaily.news", "/news"))
        .put(market.url("https", "localhost", "/news")).toString();
    // Before any start there is no fetch, so the age is -1.
    assertEquals(-1, call("Monitor", "pullNews", null).getJSONObject("data").getLong("fetchedAgeMs"));
    call("Monitor", "start", new JSONObject().put("text", "news").put("news", news));
    if (EXPIRED) {
      assertTrue(host.notifications().isEmpty());
      return;
    }
    host.until(() -> count("news") == 1);
    // Start also sends one label event to the page.
    assertEquals(1, count("label"));
    JSONObject pulled = call("Monitor", "pullNews", null).getJSONObject("data");
    JSONArray items = pulled.getJSONArray("items");
    assertEquals(1, items.length());
    assertEquals(market.url("https", "rss.odaily.news", "/news"), items.getJSONObject(0).getString("url"));
    assertEquals("快讯 1", items.getJSONObject(0).getString("body"));
    assertTrue(pulled.getLong("fetchedAgeMs") >= 0);
    // Sync polls again at once: an unchanged body raises nothing, a changed one raises news.
    call("Monitor", "sync", new JSONObject().put("text", "news").put("news", news));
    // Two requests: the first poll and sync's immediate one, with the localhost URL never fetched.
    host.until(() -> market.server.getRequestCount() == 2);
    // Real time for any late news event to arrive before asserting that the unchanged body raised
    // none.
    Thread.sleep(300);
    assertEquals(1, count("news"));
    // A new body makes the next sync's poll raise a second news event.
    market.news = "快讯 2";
    call("Monitor", "sync", new JSONObject().put("text", "news").put("news", news));
    host.until(() -> count("news") == 2);
  }

  @Test
  public void officialHostRules() {
    // Socket URLs must use wss on the exact host, with any port; a subdomain, plain ws or null
    // fail.
    assertTrue(MarketSession.isOfficialWs("wss://fstream.binance.com:9443/ws"));
    assertFalse(MarketSession.isOfficialWs("ws://fstream.binance.com/ws"));
    assertFalse(MarketSession.isOfficialWs("wss://x.fstream.binance.com/ws"));
    assertFalse(MarketSession.isOfficialWs(null));
    // News URLs must use https on the news host; the socket host is not accepted for news.
    assertTrue(MarketSession.isOfficialNews("https://rss.odaily.news/feed"));
    assertFalse(MarketSession.isOfficialNews("http://rss.odaily.news/feed"));
    assertFalse(MarketSession.isOfficialNews("https://fstream.binance.com/feed"));
  }
}
