/*
 * Bridges a shared market-data WebSocket session to the web layer. The connect, send, disconnect
 * and drain calls act on MarketSession.shared, whose keeper buffers messages by generation. The
 * probe call opens a throwaway socket only to time a handshake. Session events come back through
 * the Events callbacks and are forwarded as JavaScript listener events tagged with their
 * generation. Both connect and probe refuse any URL that isOfficialWs rejects.
 */
package local.preview.secrettrend;

import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;

@CapacitorPlugin(name = "BinanceSocket")
public class BinanceSocketPlugin extends Plugin implements MarketSession.Events {
  /**
   * In OkHttp a read timeout of 0 disables it, so an idle open socket never times out; only
   * connecting is capped at 8 seconds.
   */
  private final OkHttpClient probeClient = new OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .build();

  @Override
  public void load() {
    // Registers this plugin as the events target of the shared session when the bridge loads it.
    MarketSession.shared.attach(getContext(), this);
  }

  @PluginMethod
  public void connect(PluginCall call) {
    String url = call.getString("url", "");
    if (!MarketSession.isOfficialWs(url)) {
      call.reject("已阻止非官方行情地址");
      return;
    }
    // subscribe arrives as a JSON array string that readList turns into a list. The reply carries
    // the keeper generation read right after connecting.
    MarketSession.shared.connect(url, readList(call.getString("subscribe", "[]")));
    JSObject result = new JSObject();
    result.put("generation", MarketSession.shared.keeper().generation());
    call.resolve(result);
  }

  @PluginMethod
  public void send(PluginCall call) {
    String text = call.getString("text", "");
    // Empty text is dropped, but the call still resolves.
    if (text != null && !text.isEmpty()) MarketSession.shared.send(text);
    call.resolve();
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    MarketSession.shared.closeCurrent();
    call.resolve();
  }

  @PluginMethod
  public void drain(PluginCall call) {
    MarketKeeper keeper = MarketSession.shared.keeper();
    // The generation is read once and passed to drain, so the returned texts and the reported
    // generation match.
    int generation = keeper.generation();
    List<MarketKeeper.Message> values = keeper.drain(generation);
    JSONArray texts = new JSONArray();
    for (MarketKeeper.Message value : values) {
      JSObject item = new JSObject();
      item.put("seq", value.seq);
      item.put("text", value.text);
      texts.put(item);
    }
    long now = SystemClock.elapsedRealtime();
    long last = keeper.lastMarketElapsed();
    JSObject result = new JSObject();
    result.put("generation", generation);
    result.put("rttMs", keeper.rttMs());
    // A negative stored time means no market message has arrived yet and is reported as -1;
    // otherwise the age is clamped at 0. For example, now 5000 and last 4200 give 800.
    result.put("lastMarketAgeMs", last < 0 ? -1L : Math.max(0L, now - last));
    result.put("texts", texts);
    call.resolve(result);
  }

  @PluginMethod
  public void probe(PluginCall call) {
    String url = call.getString("url", "");
    if (!MarketSession.isOfficialWs(url)) {
      call.reject("已阻止非官方行情地址");
      return;
    }
    long started = SystemClock.elapsedRealtime();
    // Each probe derives a client from the base one, adding an 8-second limit on the whole call on
    // top of the connect timeout.
    OkHttpClient client = probeClient.newBuilder().callTimeout(8, TimeUnit.SECONDS).build();
    AtomicBoolean finished = new AtomicBoolean(false);
    client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        // The socket is closed as soon as it opens, since only the handshake time is wanted.
        webSocket.close(1000, "probe");
        // The flag lets only the first of onOpen and onFailure resolve the call, for example when
        // a failure follows an open.
        if (!finished.compareAndSet(false, true)) return;
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("status", response.code());
        result.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        call.resolve(result);
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        if (!finished.compareAndSet(false, true)) return;
        JSObject result = new JSObject();
        result.put("ok", false);
        result.put("errorType", error == null ? "Error" : error.getClass().getSimpleName());
        // String.valueOf turns a null message into the text "null" rather than leaving the field
        // out.
        result.put("message", error == null ? "" : String.valueOf(error.getMessage()));
        result.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        if (response != null) result.put("status", response.code());
        call.resolve(result);
      }
    });
  }

  @Override
  public void onOpen(int status, long elapsedMs, int generation) {
    JSObject data = new JSObject();
    data.put("status", status);
    data.put("elapsedMs", elapsedMs);
    data.put("generation", generation);
    notifyListeners("open", data);
  }

  @Override
  public void onMessage(String text, int seq, int generation) {
    JSObject data = new JSObject();
    data.put("text", text);
    data.put("seq", seq);
    data.put("generation", generation);
    notifyListeners("message", data);
  }

  @Override
  public void onClosed(int code, int generation) {
    JSObject data = new JSObject();
    data.put("code", code);
    data.put("generation", generation);
    notifyListeners("closed", data);
  }

  @Override
  public void onFailure(String type, String message, long elapsedMs, int generation, boolean retrying) {
    JSObject data = new JSObject();
    data.put("errorType", type);
    data.put("message", message);
    data.put("elapsedMs", elapsedMs);
    data.put("generation", generation);
    data.put("retrying", retrying);
    notifyListeners("failure", data);
  }

  @Override
  public void onNews() {
    notifyListeners("news", new JSObject());
  }

  @Override
  public void onLabel(String label) {
    JSObject data = new JSObject();
    data.put("label", label == null ? "" : label);
    notifyListeners("label", data);
  }

  /**
   * Invalid JSON or a bad element stops parsing, and elements read before the error are kept. Null
   * input counts as an empty array.
   */
  private static ArrayList<String> readList(String json) {
    ArrayList<String> values = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(json == null ? "[]" : json);
      for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
    } catch (Exception ignored) {}
    return values;
  }
}
