/*
 * Keeps the per-connection state of a market-data stream: a generation counter that makes stale
 * callers harmless, a bounded buffer of numbered text frames with an acknowledgement point, timing
 * readings, and a news cache keyed by URL with content hashes. A caller gets a generation from
 * replace or bump and passes it to push, noteRtt and drain, which ignore it or return empty once
 * it is out of date. Every instance method synchronizes on the instance. Static helpers give
 * reconnect backoff, spot control frames, hash news bodies and decide when a news poll is due.
 */
package local.preview.secrettrend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MarketKeeper {
    public static final long RECONNECT_BASE_MS = 3000;
    public static final long RECONNECT_MAX_MS = 30000;
    public static final long NEWS_POLL_MS = 120000;
    public static final int MARKET_BUFFER_LIMIT = 400;

    public static long reconnectDelay(int attempt) {
        // The attempt is clamped to 0..4 before shifting, so 0, 1, 2 and 3 give 3000, 6000, 12000
        // and 24000 ms, 4 gives 48000 capped to 30000, and a negative attempt gives 3000.
        return Math.min(RECONNECT_MAX_MS, RECONNECT_BASE_MS << Math.min(Math.max(0, attempt), 4));
    }

    /**
     * Null, blank, or bare ping/pong count as control; text not starting with a brace or bracket
     * never does; otherwise this is a plain substring test on the raw text, not a JSON parse.
     */
    public static boolean isControlFrame(String raw) {
        if (raw == null) return true;
        String frame = raw.trim();
        if (frame.isEmpty() || "ping".equals(frame) || "pong".equals(frame)) return true;
        if (!frame.startsWith("{") && !frame.startsWith("[")) return false;
        return frame.contains("\"ping\"") || frame.contains("\"pong\"")
                || frame.contains("\"event\":\"subscribe\"") || frame.contains("\"event\":\"unsubscribe\"")
                || frame.contains("\"event\":\"error\"") || frame.contains("\"event\":\"login\"")
                || frame.contains("\"event\":\"ping\"") || frame.contains("\"event\":\"pong\"")
                || frame.contains("\"op\":\"subscribe\"") || frame.contains("\"op\":\"unsubscribe\"")
                || frame.contains("\"op\":\"ping\"") || frame.contains("\"op\":\"pong\"")
                || frame.contains("futures.ping") || frame.contains("futures.pong");
    }

    public static final class Message {
        public final int seq;
        public final String text;

        public Message(int seq, String text) {
            this.seq = seq;
            this.text = text;
        }
    }

    public static final class NewsBody {
        public final String url;
        /**
         * Not final, because rememberNews refreshes it when an unchanged body is fetched again.
         */
        public long at;
        public final String hash;
        public final String body;

        public NewsBody(String url, long at, String hash, String body) {
            this.url = url;
            this.at = at;
            this.hash = hash;
            this.body = body;
        }
    }

    private int generation;
    private String key = "";
    /**
     * Numbering starts at 1 while acked starts at 0, so the first frame of a generation is always
     * newer than the acknowledgement point.
     */
    private int nextSeq = 1;
    private int acked;
    /**
     * -1 here and in rttMs means no reading yet for the current generation.
     */
    private long lastMarketElapsed = -1;
    private long rttMs = -1;
    private final ArrayList<Message> buffer = new ArrayList<>();
    private final LinkedHashMap<String, NewsBody> news = new LinkedHashMap<>();

    public synchronized int generation() { return generation; }

    /**
     * Unlike bump, this also drops the timing readings and stores the new key; null becomes an
     * empty string.
     */
    public synchronized int replace(String nextKey) {
        generation++;
        key = nextKey == null ? "" : nextKey;
        nextSeq = 1;
        acked = 0;
        lastMarketElapsed = -1;
        rttMs = -1;
        buffer.clear();
        return generation;
    }

    /**
     * Keeps rttMs and lastMarketElapsed, so a retry on the same URL still reports the previous
     * readings.
     */
    public synchronized int bump() {
        generation++;
        buffer.clear();
        nextSeq = 1;
        acked = 0;
        return generation;
    }

    public synchronized int push(int gen, String text, long elapsed) {
        // -1 tells the caller the frame was dropped, either from an old generation or as a control
        // frame.
        if (gen != generation || isControlFrame(text)) return -1;
        int seq = nextSeq++;
        buffer.add(new Message(seq, text));
        // Oldest frames go first: at 401 entries the first one is removed, leaving the newest 400.
        if (buffer.size() > MARKET_BUFFER_LIMIT) buffer.subList(0, buffer.size() - MARKET_BUFFER_LIMIT).clear();
        lastMarketElapsed = elapsed;
        return seq;
    }

    public synchronized void noteRtt(int gen, long value) {
        if (gen == generation && value >= 0) rttMs = value;
    }

    public synchronized List<Message> drain(int gen) {
        ArrayList<Message> out = new ArrayList<>();
        if (gen != generation) return out;
        // Takes only frames numbered past acked, then moves acked to the last one returned and
        // empties the buffer, so each frame is handed out at most once.
        for (Message message : buffer) if (message.seq > acked) out.add(message);
        if (!out.isEmpty()) acked = out.get(out.size() - 1).seq;
        buffer.clear();
        return out;
    }

    public synchronized long lastMarketElapsed() { return lastMarketElapsed; }

    public synchronized long rttMs() { return rttMs; }

    public static String hash(String text) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Only the first 8 digest bytes are kept, giving 16 hex characters.
            for (int i = 0; i < 8; i++) out.append(String.format("%02x", raw[i]));
            return out.toString();
        } catch (Exception exc) {
            return Integer.toHexString(text.hashCode());
        }
    }

    public synchronized boolean rememberNews(String url, String body, long elapsed) {
        String nextHash = hash(body);
        NewsBody old = news.get(url);
        // An identical body only refreshes its timestamp and reports no change; a new or changed
        // body replaces the entry and returns true.
        if (old != null && old.hash.equals(nextHash)) {
            old.at = elapsed;
            return false;
        }
        news.put(url, new NewsBody(url, elapsed, nextHash, body));
        return true;
    }

    /**
     * The list is new but holds the same NewsBody objects, whose at field can still change.
     */
    public synchronized List<NewsBody> newsSnapshot() { return new ArrayList<>(news.values()); }

    /**
     * Leaves the generation as it is, so callers holding the current one can keep pushing.
     */
    public synchronized void clearTransient() {
        buffer.clear();
        news.clear();
        lastMarketElapsed = -1;
        rttMs = -1;
        nextSeq = 1;
        acked = 0;
    }

    public synchronized long newestNewsAt() {
        // Stays -1 when no news is cached.
        long value = -1;
        for (Map.Entry<String, NewsBody> entry : news.entrySet())
            if (entry.getValue().at > value) value = entry.getValue().at;
        return value;
    }

    public static boolean newsDue(long lastElapsed, long nowElapsed) {
        // A negative lastElapsed means never polled; with last 1000 and now 121000 the gap is
        // exactly 120000, so a poll is due.
        return lastElapsed < 0 || nowElapsed - lastElapsed >= NEWS_POLL_MS;
    }
}
