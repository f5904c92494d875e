/*
 * The start command: plays the page and the phone for MainActivity under Robolectric. Each line of
 * the calls file (-Dcalls=FILE) is a plugin call {"pluginId", "methodName", "options"} posted
 * through the bridge as the page posts it, {"waitMs": N} to let time pass, or {"press": LABEL} to
 * press a notification action or a button of the floating panel. After each line it prints what
 * the bridge sent back to the page, the posted notifications, the panel's cards and what
 * Host.screen saw (activities started, the orientation, a new tone). With
 * -Dmarket=PORT, LocalMarket plays the market and news servers on that port and what its sockets
 * receive is printed too.
 */
package local.preview.secrettrend;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void run() throws Exception {
    String port = System.getProperty("market");
    LocalMarket market = port == null ? null : new LocalMarket(Integer.parseInt(port));
    if (market != null) {
      market.frames.add(LocalMarket.klineEvent(1_700_001_740_000L, "129", "131.5", "40", false));
      market.frames.add("ping");
    }
    Host host = Host.start();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.trim().isEmpty()) continue;
      System.out.println("> " + line);
      JSONObject step = new JSONObject(line);
      if (step.has("waitMs")) host.waitMs(step.getLong("waitMs"));
      else if (step.has("press")) host.press(step.getString("press"));
      else host.call(step.getString("pluginId"), step.getString("methodName"), step.optJSONObject("options"));
      for (String reply : host.takePage()) System.out.println("  page <= " + reply);
      for (String notification : host.notifications()) System.out.println("  notification: " + notification);
      for (String card : host.panel()) System.out.println("  panel: " + card);
      for (String shown : host.screen()) System.out.println("  " + shown);
      for (String frame; market != null && (frame = market.received.poll()) != null; )
        System.out.println("  market <= " + frame);
    }
    host.finish();
    if (market != null) market.close();
  }
}
