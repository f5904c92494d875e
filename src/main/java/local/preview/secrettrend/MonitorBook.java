/*
 * Runs a JavaScript monitor engine in a sandbox isolate on one worker thread, feeds it REST
 * answers and WebSocket frames, and publishes its output to a listener. configure starts the
 * thread and posts configureOnThread, which builds the HTTP client, loads the engine script, sends
 * the config, imports the saved snapshot and queues the first loop round. Each round asks the
 * engine for a plan, runs REST requests, syncs per-symbol sockets, plans again, publishes, and
 * queues the next round two seconds later. Socket callbacks and page frames are posted back to the
 * same handler, so engine calls and the socket maps are handled on that thread.
 */
package local.preview.secrettrend;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.javascriptengine.JavaScriptIsolate;
import androidx.javascriptengine.JavaScriptSandbox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the JavaScript monitor engine, its HTTP client and its WebSockets. */
public final class MonitorBook {
  public static final MonitorBook shared = new MonitorBook();
  private Context context;
  private HandlerThread thread;
  private Handler handler;
  private JavaScriptSandbox sandbox;
  private JavaScriptIsolate isolate;
  private OkHttpClient http;
  private Listener listener;
  /**
   * Guards thread creation and the closed flag, which configure and close write from caller
   * threads.
   */
  private final Object lock = new Object();
  /**
   * Set once the engine script has loaded; closeOnThread clears it, and every engine entry point
   * checks it.
   */
  private boolean engineReady;
  /**
   * Once set, ensureEngine gives up at once for the life of the process; closeOnThread does not
   * reset it.
   */
  private boolean engineFailed;
  /**
   * Keeps at most one loop round pending: schedule skips while it is set, and loop clears it
   * first.
   */
  private boolean loopQueued;
  private boolean closed;
  // Set by a config with both switches off, so a round already queued runs out without work.
  private boolean switchedOff;
  /**
   * Counts rounds that reached publish, so the snapshot is exported on rounds 10, 20, 30 and so
   * on.
   */
  private int exportTicks;
  // Per-symbol WebSockets the engine asked for, synced by the loop.
  private final Map<String, WebSocket> sockets = new HashMap<>();
  // When each socket last got its heartbeat frame, for the 15-second rule.
  private final Map<String, Long> lastHeartbeat = new HashMap<>();
  // The chart screen's own symbol, whose frames arrive through onPageFrame.
  private String pageSymbol = "";

  /**
   * Each publish calls onResident and then onOverlay, both on the worker thread.
   */
  public interface Listener {
    void onOverlay(boolean visible, String text, String cardsJson, int opacity, boolean flash);
    void onResident(String symbol);
  }

  private MonitorBook() {}

  /** Starts the worker thread once and applies the config on it; safe to call repeatedly. */
  public void configure(Context appContext, String configJson) {
    boolean firstStart;
    synchronized (lock) {
      firstStart = thread == null;
      if (firstStart) {
        thread = new HandlerThread("secret-trend-book");
        thread.start();
        handler = new Handler(thread.getLooper());
      }
      closed = false;
    }
    handler.post(() -> configureOnThread(appContext.getApplicationContext(), configJson == null ? "{}" : configJson));
  }

  /** Pushes one chart frame into the engine and sends any reply on the page symbol's socket. */
  public void onPageFrame(String frame) {
    // The handler is read once into a local; frames that arrive before configure or while no page
    // symbol is set are dropped.
    Handler handler = this.handler;
    if (handler == null || frame == null || pageSymbol.isEmpty()) return;
    handler.post(() -> {
      // Frames posted before the engine loads are discarded, and engine or JSON errors are
      // swallowed.
      if (!engineReady) return;
      try {
        JSONObject input = new JSONObject();
        input.put("op", "ingestWs"); input.put("symbol", pageSymbol);
        input.put("text", frame); input.put("now", System.currentTimeMillis());
        JSONObject reply = new JSONObject(call(input.toString()));
        // The reply goes out only if a socket is held under the page symbol and the reply is not
        // empty.
        sendReply(pageSymbol, reply.optString("reply"));
      } catch (Exception ignored) {}
    });
  }

  public void close() {
    Handler handler;
    synchronized (lock) {
      // Setting closed under the lock stops schedule from queuing new rounds at once; the teardown
      // itself runs on the worker.
      closed = true;
      handler = this.handler;
    }
    if (handler == null) return;
    handler.post(this::closeOnThread);
  }

  private void configureOnThread(Context appContext, String configJson) {
    this.context = appContext;
    // The client is built once and kept across later configures and close.
    if (http == null) {
      http = new OkHttpClient.Builder()
          .connectTimeout(8, TimeUnit.SECONDS)
          .callTimeout(12, TimeUnit.SECONDS)
          .build();
    }
    // When the sandbox can't load, the failure text is published and nothing in the config is
    // applied, not even the service switch.
    if (!ensureEngine()) {
      publish("指标引擎不可用", false, "", "[]", 0, false);
      return;
    }
    try {
      JSONObject config = new JSONObject(configJson);
      pageSymbol = config.optString("pageSymbol", "");
      boolean monitor = config.optBoolean("monitorOn", false);
      boolean overlay = config.optBoolean("floatOn", false);
      // The service preference follows monitorOn even when the overlay alone keeps the loop
      // running.
      MonitorService.setEnabled(context, monitor);
      switchedOff = !monitor && !overlay;
      // With both off, the sockets close, the overlay clears and no loop round runs.
      if (switchedOff) {
        closeSockets();
        publish("", false, "", "[]", 0, false);
        return;
      }
      // A fresh parse of the config gets op set to configure, and the whole object, pageBars
      // included, goes to the engine.
      JSONObject init = new JSONObject(configJson);
      init.put("op", "configure");
      // If the first call throws, the retry drops pageBars; a second failure reaches the outer
      // catch and publishes the failure text.
      try {
        call(init.toString());
      } catch (Exception oversized) {
        // Retry once without the page bars.
        init.remove("pageBars");
        call(init.toString());
      }
      // The snapshot is imported after configure, then a round is queued with no delay; schedule
      // ignores this if one is already pending.
      importCache();
      schedule(0);
    } catch (Exception e) {
      publish("指标引擎不可用", false, "", "[]", 0, false);
    }
  }

  /**
   * Connects a sandbox and waits up to 20 s, creates an isolate and evaluates the engine asset.
   * Any failure, an unsupported device included, sets engineFailed, so every later configure
   * publishes the failure text without retrying.
   */
  private boolean ensureEngine() {
    if (engineReady) return true;
    if (engineFailed) return false;
    try {
      if (!JavaScriptSandbox.isSupported()) {
        engineFailed = true;
        return false;
      }
      sandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).get(20, TimeUnit.SECONDS);
      isolate = sandbox.createIsolate();
      callScript(readAsset("monitor-engine.js"));
      engineReady = true;
      return true;
    } catch (Exception e) {
      // Releases a sandbox that connected before the failure.
      closeOnThread();
      engineFailed = true;
      return false;
    }
  }

  /**
   * Keeps a single loop chain: a schedule(0) from configure while a round is pending changes
   * nothing.
   */
  private void schedule(long delayMs) {
    if (closed || loopQueued) return;
    if (handler == null) return;
    loopQueued = true;
    handler.postDelayed(this::loop, delayMs);
  }

  private void loop() {
    // The flag is cleared first so the schedule(2000) at the end can queue the next round. An
    // early return here doesn't re-queue, and only a later configure restarts the chain.
    loopQueued = false;
    if (closed || switchedOff || !engineReady) return;
    // On expiry the expiry text is published and the engine and sockets are closed, so later
    // rounds stop until a configure loads the engine again.
    if (AppExpiry.expired(System.currentTimeMillis())) {
      publish("此测试版本已于北京时间 2026-12-31 00:00 到期", false, "", "[]", 0, false);
      closeOnThread();
      return;
    }
    try {
      JSONObject plan = new JSONObject();
      plan.put("op", "plan");
      plan.put("now", System.currentTimeMillis());
      // Tells the engine whether the chart screen's own socket is held.
      plan.put("pageSocketHeld", MarketSession.shared.keepAlive());
      JSONObject reply = new JSONObject(call(plan.toString()));
      fetchSome(reply.optJSONArray("requests"));
      syncSockets(reply.optJSONArray("sockets"));
      // Re-evaluate with whatever the REST answers delivered this round.
      reply = new JSONObject(call(plan.toString()));
      // flash counts as an alert only when it is a non-empty array; cards falls back to an empty
      // JSON array.
      boolean hasAlerts = reply.optJSONArray("flash") != null
          && reply.optJSONArray("flash").length() > 0;
      String cards = reply.optJSONArray("cards") == null
          ? "[]" : reply.optJSONArray("cards").toString();
      publish(reply.optString("resident", ""), reply.optBoolean("floatOn", false),
          reply.optString("overlay", ""), cards, reply.optInt("opacity", 0), hasAlerts);
      // A round that throws before this line is not counted.
      if (++exportTicks % 10 == 0) exportCache();
    } catch (Exception e) {
      // Engine or JSON errors publish the failure text, but the loop still re-queues every 2 s.
      publish("指标引擎不可用", false, "", "[]", 0, false);
    }
    schedule(2000);
  }

  /** Runs at most four of the engine's REST requests per round and feeds the answers back. */
  private void fetchSome(JSONArray requests) throws Exception {
    if (requests == null) return;
    for (int i = 0; i < Math.min(4, requests.length()); i++) {
      JSONObject request = requests.getJSONObject(i);
      String symbol = request.optString("symbol", "");
      String url = request.optString("url", "");
      if (symbol.isEmpty() || url.isEmpty()) continue;
      try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
        String body = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful() || body.isEmpty()) continue;
        JSONObject input = new JSONObject();
        input.put("op", "ingestRest");
        input.put("symbol", symbol);
        input.put("body", body);
        input.put("kind", request.optString("kind", "kline"));
        input.put("now", System.currentTimeMillis());
        call(input.toString());
      } catch (Exception ignored) {}
    }
  }

  /** Opens newly demanded sockets; closes released ones. */
  private void syncSockets(JSONArray demands) throws Exception {
    // Demands are indexed by symbol, so a later duplicate replaces an earlier one, and entries
    // without a symbol fall under the empty key, which the open step skips.
    HashMap<String, JSONObject> wanted = new HashMap<>();
    if (demands != null) {
      for (int i = 0; i < demands.length(); i++) {
        JSONObject demand = demands.getJSONObject(i);
        wanted.put(demand.optString("symbol", ""), demand);
      }
    }
    // Sockets no longer demanded are closed with code 1000 and forgotten along with their
    // heartbeat time.
    Iterator<Map.Entry<String, WebSocket>> stale = sockets.entrySet().iterator();
    while (stale.hasNext()) {
      Map.Entry<String, WebSocket> entry = stale.next();
      if (!wanted.containsKey(entry.getKey())) {
        entry.getValue().close(1000, "released");
        stale.remove();
        lastHeartbeat.remove(entry.getKey());
      }
    }
    for (Map.Entry<String, JSONObject> entry : wanted.entrySet()) {
      if (entry.getKey().isEmpty()) continue;
      // A symbol already held gets a rate-limited heartbeat instead of a second socket.
      if (!sockets.containsKey(entry.getKey())) {
        openSocket(entry.getKey(), entry.getValue());
      } else {
        sendHeartbeat(entry.getKey(), entry.getValue()); // refresh frame (<=15 s)
      }
    }
  }

  /**
   * The socket is recorded at once, so the next round treats it as held even before it connects.
   * onOpen sends the demand's messages frames directly from OkHttp's thread, while messages,
   * closes and failures are posted back to the worker. An empty url records nothing, so the next
   * round tries again.
   */
  private void openSocket(String symbol, JSONObject demand) {
    String url = demand.optString("url", "");
    if (url.isEmpty()) return;
    WebSocket webSocket = http.newWebSocket(new Request.Builder().url(url).build(),
        new WebSocketListener() {
          @Override public void onOpen(WebSocket webSocket, Response response) {
            JSONArray frames = demand.optJSONArray("messages");
            if (frames == null) return;
            for (int i = 0; i < frames.length(); i++) {
              webSocket.send(frames.optString(i));
            }
          }
          @Override public void onMessage(WebSocket webSocket, String text) {
            handler.post(() -> ingestSocket(symbol, text, webSocket));
          }
          @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the same code and reason, which completes the close
            // handshake.
            webSocket.close(code, reason);
          }
          @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            // On the worker, the entry is removed only if it still maps to this socket.
            handler.post(() -> dropSocket(symbol, webSocket));
          }
          @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            handler.post(() -> dropSocket(symbol, webSocket));
          }
        });
    sockets.put(symbol, webSocket);
  }

  /** Forgets a socket that closed or failed, so the next round opens it again. */
  private void dropSocket(String symbol, WebSocket webSocket) {
    // A socket that was already released or replaced is left alone.
    if (sockets.remove(symbol, webSocket)) lastHeartbeat.remove(symbol);
  }

  /**
   * Any non-empty reply goes back on the socket that delivered the frame, not on whichever socket
   * the symbol maps to now. Frames arriving after close or before the engine loads are dropped.
   */
  private void ingestSocket(String symbol, String text, WebSocket webSocket) {
    if (!engineReady || closed) return;
    try {
      JSONObject input = new JSONObject();
      input.put("op", "ingestWs");
      input.put("symbol", symbol);
      input.put("text", text);
      input.put("now", System.currentTimeMillis());
      JSONObject reply = new JSONObject(call(input.toString()));
      String heartbeat = reply.optString("reply", "");
      if (!heartbeat.isEmpty()) webSocket.send(heartbeat); // echo only this socket
    } catch (Exception ignored) {}
  }

  /**
   * Sends at most once per 15 s per symbol, and at once when none has been sent yet. Because
   * syncSockets only calls this for held sockets, a new socket gets its first frame on the round
   * after it opens; after a send at 0 ms, a round at 14,000 ms skips and the next round at 15,000
   * ms or later sends.
   */
  private void sendHeartbeat(String symbol, JSONObject demand) {
    WebSocket webSocket = sockets.get(symbol);
    String frame = demand.optString("heartbeat", "");
    if (webSocket == null || frame.isEmpty()) return;
    long now = System.currentTimeMillis();
    Long last = lastHeartbeat.get(symbol);
    if (last != null && now - last < 15000) return; // ≤15 s cadence
    lastHeartbeat.put(symbol, now);
    webSocket.send(frame);
  }

  private void sendReply(String symbol, String frame) {
    WebSocket webSocket = sockets.get(symbol);
    if (webSocket != null && frame != null && !frame.isEmpty()) webSocket.send(frame);
  }

  /**
   * The listener is read once into a local so both calls go to the same listener; with none set,
   * the state is dropped and not kept for later.
   */
  private void publish(String resident, boolean visible, String text, String cards,
      int opacity, boolean flash) {
    Listener listener = this.listener;
    if (listener == null) return;
    listener.onResident(resident);
    listener.onOverlay(visible, text, cards == null ? "[]" : cards, opacity, flash);
  }

  /**
   * JSONObject.quote turns the input into a string literal, so the engine's handle function
   * receives the JSON text and returns a string.
   */
  private String call(String inputJson) throws Exception {
    return callScript("SecretTrendEngine.handle(" + JSONObject.quote(inputJson) + ")");
  }

  private String callScript(String script) throws Exception {
    // Blocks the worker up to 20 s per evaluation; a timeout throws to the caller.
    return isolate.evaluateJavaScriptAsync(script).get(20, TimeUnit.SECONDS);
  }

  /**
   * A missing file or any error leaves the engine with only the config.
   */
  private void importCache() {
    try {
      File file = new File(context.getFilesDir(), "monitor-book.json");
      if (!file.isFile()) return;
      byte[] bytes = Files.readAllBytes(file.toPath());
      JSONObject input = new JSONObject();
      input.put("op", "import");
      input.put("snapshot", new String(bytes, StandardCharsets.UTF_8));
      call(input.toString());
    } catch (Exception ignored) {}
  }

  /**
   * Each export overwrites the whole file; errors are ignored.
   */
  private void exportCache() {
    try {
      String snapshot = call("{\"op\":\"export\"}");
      Files.write(new File(context.getFilesDir(), "monitor-book.json").toPath(),
          snapshot.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }

  /**
   * The bytes are collected whole and decoded as UTF-8 once, so multibyte characters split across
   * 4 KB reads come out intact.
   */
  private String readAsset(String path) throws Exception {
    try (InputStream input = context.getAssets().open(path);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * The onClosed posts that follow find no entries to remove.
   */
  private void closeSockets() {
    for (WebSocket webSocket : sockets.values()) webSocket.close(1000, "stop");
    sockets.clear();
    lastHeartbeat.clear();
  }

  /**
   * Also runs from ensureEngine's failure path and the expiry check. engineFailed and the HTTP
   * client stay as they are, so a later configure can load the engine again.
   */
  private void closeOnThread() {
    closeSockets();
    if (isolate != null) isolate.close();
    if (sandbox != null) sandbox.close();
    isolate = null;
    sandbox = null;
    engineReady = false;
  }

  public void setListener(Listener value) {
    this.listener = value;
  }
}
