/*
 * The market and news servers, played on this machine by MockWebServer over TLS with the test
 * certificate (src/test/resources/market.p12) that names the official hosts, which the hosts file
 * points here; the JVM trusts it through javax.net.ssl.trustStore. It serves klines at /klines,
 * a news body at /news, and a market socket at /ws that sends its frames on open and records what
 * it receives and each close it is sent.
 */
package local.preview.secrettrend;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;

public final class LocalMarket implements AutoCloseable {
  public final MockWebServer server = new MockWebServer();
  /** What the server's sockets received, in order. */
  public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
  /** The server's side of each socket opened to /ws. */
  public final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
  public volatile String klines = klines(30, 1);
  public volatile String news = "快讯 1";
  public volatile List<String> frames = new ArrayList<>();

  public LocalMarket(int port) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(input, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }
    X509Certificate certificate = (X509Certificate) store.getCertificate("market");
    PrivateKey key = (PrivateKey) store.getKey("market", "market-test".toCharArray());
    HeldCertificate held = new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        if (path.startsWith("/klines")) return new MockResponse().setBody(klines);
        if (path.startsWith("/news")) return new MockResponse().setBody(news);
        if (path.startsWith("/ws")) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override
          public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
            for (String frame : frames) webSocket.send(frame);
          }

          @Override
          public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
          }

          @Override
          public void onClosing(WebSocket webSocket, int code, String reason) {
            received.add("close " + code);
          }
        });
        return new MockResponse().setResponseCode(404);
      }
    });
    server.start(port);
  }

  /** A URL on this server under one of the official host names. */
  public String url(String scheme, String host, String path) {
    return scheme + "://" + host + ":" + server.getPort() + path;
  }

  /**
   * Klines in the futures REST form, one a minute: rising closed bars of volume 100, then a closed
   * bar that falls with `spike` times the volume, then the open bar.
   */
  public static String klines(int count, int spike) {
    JSONArray rows = new JSONArray();
    long start = 1_700_000_000_000L;
    for (int i = 0; i < count; i++) {
      boolean falls = i == count - 2;
      double open = 100 + i;
      double close = falls ? open - 2 : open + 1;
      rows.put(new JSONArray()
          .put(start + i * 60_000L).put(String.valueOf(open)).put(String.valueOf(open + 2))
          .put(String.valueOf(open - 3)).put(String.valueOf(close))
          .put(String.valueOf(falls ? 100 * spike : 100))
          .put(i == count - 1 ? 4_102_444_800_000L : start + i * 60_000L + 59_999));
    }
    return rows.toString();
  }

  /** A kline event for the bar opened at openTime. */
  public static String klineEvent(long openTime, String open, String close, String volume, boolean closed) {
    return "{\"e\":\"kline\",\"k\":{\"t\":" + openTime + ",\"o\":\"" + open + "\",\"h\":\"" + close
        + "\",\"l\":\"" + open + "\",\"c\":\"" + close + "\",\"v\":\"" + volume + "\",\"x\":" + closed + "}}";
  }

  @Override
  public void close() throws Exception {
    for (WebSocket socket : sockets) socket.close(1001, "shutdown");
    try {
      server.shutdown();
    } catch (java.io.IOException stillClosing) {
      // Sockets the app has not closed yet keep the server's queue busy; the run is over anyway.
    }
  }
}
