/*
 * Holds a single process-wide OkHttp WebSocket to a market feed, passes its frames through a
 * MarketKeeper, and polls news pages on one daemon scheduler thread. Each attempt to open is
 * tagged with a generation from the keeper; listener callbacks compare the generation they
 * captured with socketGeneration under lock and give up when it no longer matches. Callers attach
 * Events, call hold to turn on keepAlive and news polling, and call connect to open the socket;
 * closeCurrent, stop and reset tear it down. Reconnects happen only while keepAlive is true and
 * clientClosed is false, delayed by MarketKeeper.reconnectDelay and cancelled through
 * reconnectToken. Callbacks run outside the lock.
 */
package local.preview.secrettrend;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class MarketSession {
    public static final MarketSession shared = new MarketSession();

    public interface Events {
        void onOpen(int code, long elapsedMs, int generation);
        void onMessage(String text, int seq, int generation);
        void onClosed(int code, int generation);
        void onFailure(String type, String detail, long elapsedMs, int generation, boolean reconnecting);
        void onLabel(String value);
        void onNews();
    }

    public interface FrameCallback {
        void onFrame(String text);
    }

    public interface LabelCallback {
        void onLabel(String value);
    }

    /**
     * A read timeout of 0 disables it, so a quiet stream is not closed for lack of traffic.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();
    private final MarketKeeper keeper = new MarketKeeper();
    /**
     * Guards every mutable field below.
     */
    private final Object lock = new Object();
    private Context appContext;
    private Events events;
    private FrameCallback frameCallback;
    private LabelCallback labelCallback;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> newsTask;
    private WebSocket socket;
    private boolean keepAlive;
    private boolean clientClosed;
    private int socketGeneration;
    private int reconnectAttempt;
    /**
     * Raised by connect, closeCurrent and stop so that a reconnect task already scheduled sees a
     * different token and does nothing.
     */
    private int reconnectToken;
    private String url = "";
    private String label = "";
    private List<String> subscribe = new ArrayList<>();
    private List<String> newsUrls = new ArrayList<>();

    private MarketSession() {}

    public void attach(Context context, Events value) {
        synchronized (lock) {
            // The application context is kept, not the one passed in, and is used later only to
            // reach the power service.
            appContext = context.getApplicationContext();
            events = value;
            ensureScheduler();
        }
    }

    public void setFrameCallback(FrameCallback value) {
        synchronized (lock) { frameCallback = value; }
    }

    public void setLabelCallback(Context context, LabelCallback value) {
        synchronized (lock) {
            appContext = context.getApplicationContext();
            labelCallback = value;
            ensureScheduler();
        }
    }

    public void hold(String label, List<String> newsUrls) {
        // When AppExpiry.expired is true for the current wall-clock time, everything is stopped
        // and nothing is held.
        if (AppExpiry.expired(System.currentTimeMillis())) {
            stop();
            return;
        }
        synchronized (lock) {
            keepAlive = true;
            this.label = label == null ? "" : label;
            // The list is copied, so later changes by the caller do not affect polling.
            this.newsUrls = newsUrls == null ? new ArrayList<String>() : new ArrayList<>(newsUrls);
            ensureScheduler();
            // Runs a news fetch at once and then every NEWS_POLL_MS, replacing any earlier polling
            // task.
            scheduleNews();
        }
        emitLabel();
    }

    /**
     * This does not set keepAlive; without a prior hold a dropped socket is not reopened.
     */
    public void connect(String url, List<String> subscribe) {
        if (AppExpiry.expired(System.currentTimeMillis())) {
            stop();
            return;
        }
        // Any URL outside the accepted wss hosts is ignored silently.
        if (!isOfficialWs(url)) return;
        final int generation;
        synchronized (lock) {
            clientClosed = false;
            reconnectAttempt = 0;
            reconnectToken++;
            this.url = url;
            this.subscribe = subscribe == null ? new ArrayList<String>() : new ArrayList<>(subscribe);
            // replace also clears the buffer, and the new generation turns callbacks from the
            // previous socket into no-ops.
            generation = socketGeneration = keeper.replace(url);
            closeSocketLocked();
            ensureScheduler();
        }
        open(generation);
    }

    public void send(String text) {
        if (text == null || text.isEmpty()) return;
        WebSocket current;
        // The socket is read under the lock but sent on outside it; the text is dropped when no
        // socket is open.
        synchronized (lock) { current = socket; }
        if (current != null) current.send(text);
    }

    public void closeCurrent() {
        synchronized (lock) {
            clientClosed = true;
            // keepAlive is left set, so news polling carries on after the socket closes.
            reconnectToken++;
            cancelReconnectLocked();
            // The new generation makes the closed socket's onClosed ignored, so no reconnect
            // follows.
            socketGeneration = keeper.bump();
            closeSocketLocked();
        }
    }

    public void reset() {
        stop();
        // Unlike stop alone, this also empties the frame buffer and the news cache.
        keeper.clearTransient();
    }

    public void stop() {
        synchronized (lock) {
            keepAlive = false;
            clientClosed = true;
            reconnectToken++;
            cancelReconnectLocked();
            if (newsTask != null) newsTask.cancel(false);
            newsTask = null;
            socketGeneration = keeper.bump();
            closeSocketLocked();
        }
    }

    public boolean keepAlive() {
        synchronized (lock) { return keepAlive; }
    }

    public String label() {
        synchronized (lock) { return label; }
    }

    private void open(final int generation) {
        Request request;
        synchronized (lock) {
            // A newer connect or reconnect has already taken over, or no URL is set, so nothing is
            // opened.
            if (generation != socketGeneration || url.isEmpty()) return;
            request = new Request.Builder().url(url).build();
            closeSocketLocked();
        }
        // Keeps the CPU awake briefly while the handshake runs.
        pulseLock();
        final long started = SystemClock.elapsedRealtime();
        WebSocket opened = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                List<String> subs;
                Events value;
                synchronized (lock) {
                    // A socket that opens after being superseded is closed straight away and never
                    // stored.
                    if (generation != socketGeneration) {
                        ws.close(1000, "replaced");
                        return;
                    }
                    socket = ws;
                    reconnectAttempt = 0;
                    // The time from the request to the handshake is kept as the round-trip
                    // reading.
                    keeper.noteRtt(generation, SystemClock.elapsedRealtime() - started);
                    subs = new ArrayList<>(subscribe);
                    value = events;
                }
                // The subscribe messages are sent again on every open, reconnects included.
                for (String item : subs) ws.send(item);
                if (value != null) value.onOpen(response.code(), SystemClock.elapsedRealtime() - started, generation);
            }

            @Override public void onMessage(WebSocket ws, String text) {
                deliver(ws, text, generation);
            }

            @Override public void onMessage(WebSocket ws, ByteString bytes) {
                byte[] raw = bytes.toByteArray();
                // Frames starting with the gzip magic bytes are decompressed first
                String text = raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b
                        ? gunzip(raw) : bytes.utf8();
                deliver(ws, text, generation);
            }

            @Override public void onClosing(WebSocket ws, int code, String reason) {
                // Echoing the peer's close finishes the closing handshake, so onClosed follows.
                ws.close(code, reason);
            }

            @Override public void onClosed(WebSocket ws, int code, String reason) {
                Events value;
                synchronized (lock) {
                    if (generation != socketGeneration) return;
                    if (socket == ws) socket = null;
                    value = events;
                }
                if (value != null) value.onClosed(code, generation);
                // scheduleReconnect checks keepAlive and clientClosed itself, so this call may do
                // nothing.
                scheduleReconnect(generation);
            }

            @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
                Events value;
                boolean reconnecting;
                synchronized (lock) {
                    if (generation != socketGeneration) return;
                    if (socket == ws) socket = null;
                    // Events learn whether a retry will follow; the retry is scheduled only in
                    // that case.
                    reconnecting = keepAlive && !clientClosed;
                    value = events;
                }
                if (value != null) value.onFailure(error == null ? "Error" : error.getClass().getSimpleName(),
                        error == null ? "" : String.valueOf(error.getMessage()),
                        SystemClock.elapsedRealtime() - started,
                        generation, reconnecting);
                if (reconnecting) scheduleReconnect(generation);
            }
        });
        synchronized (lock) {
            // newWebSocket returns before the handshake, so the socket is stored here only if no
            // newer attempt began meanwhile.
            if (generation == socketGeneration) socket = opened;
            else opened.close(1000, "replaced");
        }
    }

    private void deliver(WebSocket ws, String text, int generation) {
        if (text == null) return;
        FrameCallback callback;
        synchronized (lock) { callback = frameCallback; }
        // The frame callback sees every frame, control frames included, before any filtering.
        if (callback != null) callback.onFrame(text);
        String trimmed = text.trim();
        if ("ping".equals(trimmed)) ws.send("pong");
        else if (trimmed.startsWith("{\"ping\"")) ws.send(trimmed.replace("\"ping\"", "\"pong\""));
        int seq = keeper.push(generation, text, SystemClock.elapsedRealtime());
        // Control frames and frames from an old generation stop here and never reach Events.
        if (seq < 0) return;
        Events value;
        synchronized (lock) { value = events; }
        if (value != null) value.onMessage(text, seq, generation);
    }

    private void scheduleReconnect(final int generation) {
        synchronized (lock) {
            if (!keepAlive || clientClosed || generation != socketGeneration) return;
            final int token = reconnectToken;
            // The attempt count rises with each scheduled retry and is reset in onOpen, so three
            // failures in a row wait 3000, 6000 and 12000 ms.
            long delay = MarketKeeper.reconnectDelay(reconnectAttempt++);
            cancelReconnectLocked();
            if (scheduler == null) return;
            reconnectTask = scheduler.schedule(() -> {
                int next;
                synchronized (lock) {
                    if (token != reconnectToken || !keepAlive || clientClosed || generation != socketGeneration) return;
                    // The generation is bumped before reopening, which discards undrained frames
                    // and silences late callbacks from the failed socket.
                    next = socketGeneration = keeper.bump();
                }
                open(next);
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void scheduleNews() {
        // Called with the lock held from hold, so newsTask is changed only under the lock.
        if (scheduler == null) return;
        if (newsTask != null) newsTask.cancel(false);
        newsTask = scheduler.scheduleWithFixedDelay(this::fetchNews, 0,
                MarketKeeper.NEWS_POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void fetchNews() {
        if (AppExpiry.expired(System.currentTimeMillis())) {
            stop();
            return;
        }
        List<String> urls;
        synchronized (lock) {
            // Polling stops quietly once keepAlive is cleared, even if the task has not been
            // cancelled yet.
            if (!keepAlive) return;
            urls = new ArrayList<>(newsUrls);
        }
        if (urls.isEmpty()) return;
        // Network requests run outside the lock on the scheduler thread.
        pulseLock();
        boolean changed = false;
        for (String item : urls) {
            if (!isOfficialNews(item)) continue;
            long started = SystemClock.elapsedRealtime();
            try (Response response = client.newCall(new Request.Builder().url(item).build()).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                // The time taken before the request is what is stored as the item's timestamp.
                if (response.isSuccessful() && !body.isEmpty() && keeper.rememberNews(item, body, started))
                    changed = true;
            } catch (Exception ignored) {}
        }
        Events value;
        synchronized (lock) { value = events; }
        // At most one onNews per pass, and only when some body was new or changed.
        if (changed && value != null) value.onNews();
    }

    private void emitLabel() {
        Events value;
        String current;
        synchronized (lock) {
            value = events;
            // Both callbacks receive the same label, read once.
            current = label;
        }
        if (value != null) value.onLabel(current);
        LabelCallback callback;
        synchronized (lock) { callback = labelCallback; }
        if (callback != null) callback.onLabel(current);
    }

    private void ensureScheduler() {
        // Called with the lock held; a scheduler that was shut down is replaced with a new one.
        if (scheduler == null || scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "secret-trend-market");
                // A daemon thread does not keep the process alive.
                thread.setDaemon(true);
                return thread;
            });
    }

    private void cancelReconnectLocked() {
        if (reconnectTask != null) reconnectTask.cancel(false);
        reconnectTask = null;
    }

    private void closeSocketLocked() {
        if (socket != null) {
            socket.close(1000, "stop");
            socket = null;
        }
    }

    private void pulseLock() {
        Context context;
        synchronized (lock) { context = appContext; }
        if (context == null) return;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null) return;
        PowerManager.WakeLock wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "secrettrend:market");
        // A new lock on each call, not reference counted, released by its 15-second timeout rather
        // than by code.
        wake.setReferenceCounted(false);
        wake.acquire(15000);
    }

    private static String gunzip(byte[] raw) {
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(raw));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception exc) {
            return "";
        }
    }

    static boolean isOfficialWs(String value) {
        Uri uri = Uri.parse(value == null ? "" : value);
        if (!"wss".equals(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost();
        // Requires the wss scheme and an exact host match from a fixed list, so other hosts and
        // subdomains are rejected.
        return "fstream.binance.com".equals(host)
                || "ws.okx.com".equals(host) || "ws.bitget.com".equals(host)
                || "api.hbdm.com".equals(host) || "api.hbdm.vn".equals(host)
                || "fx-ws.gateio.ws".equals(host) || "wss-ct.hotcoin.fit".equals(host);
    }

    static boolean isOfficialNews(String value) {
        Uri uri = Uri.parse(value == null ? "" : value);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost();
        // Same rule as isOfficialWs, with the https scheme and a separate host list.
        return "rss.odaily.news".equals(host) || "www.panewslab.com".equals(host)
                || "www.chaincatcher.com".equals(host) || "www.okx.com".equals(host);
    }

    /**
     * Gives callers the shared keeper so they can drain frames and read the news cache.
     */
    public MarketKeeper keeper() { return keeper; }
}
