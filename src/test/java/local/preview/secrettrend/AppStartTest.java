/*
 * Starts the app through Host, checks that the four plugins are registered on the bridge, and
 * posts a Monitor preference call as the page would, expecting enabled true back.
 */
package local.preview.secrettrend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startedAppAnswersPreferenceThroughTheBridge() throws Exception {
    Host host = Host.start();
    for (String plugin : new String[] {"Monitor", "BinanceSocket", "Overlay", "AlertRing"}) {
      assertNotNull(plugin, host.activity().getBridge().getPlugin(plugin));
    }
    String id = host.call("Monitor", "preference", null);
    // No takePage ran, so the reply is still among the scripts recorded since start.
    assertEquals("{\"enabled\":true}", host.reply(id).getJSONObject("data").toString());
  }
}
