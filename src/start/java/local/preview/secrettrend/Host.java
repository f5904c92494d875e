/*
 * The phone's and the page's part for MainActivity under Robolectric, shared by the start command
 * and the tests: posts plugin calls through the bridge's "androidBridge" interface, keeps every
 * script the bridge evaluates, runs the services the app starts (one live instance each),
 * delivers pending intents, and lets time pass on the main looper.
 */
package local.preview.secrettrend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

public final class Host {
  public final ActivityController<MainActivity> activity;
  public final Application app;
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final List<String> page = new ArrayList<>();
  private final ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  private String lastScript;
  private int callbackId;

  public interface Condition {
    boolean holds() throws Exception;
  }

  private Host() {
    app = RuntimeEnvironment.getApplication();
    // The phone's state: the user has allowed notifications and the overlay, and the app's
    // tones are media that the player can open. Robolectric's player queues a looping tone's next
    // round twice each time it ends, so the rounds double; a tone long past any wait plays the same.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowSettings.setCanDrawOverlays(true);
    for (int tone : new int[] {R.raw.alert_beep, R.raw.alert_drip, R.raw.alert_pixiedust,
        R.raw.alert_tinkerbell, R.raw.alert_tweeters}) {
      ShadowMediaPlayer.addMediaInfo(
          DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + tone),
          new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
    }
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static Host start() {
    // A new process on the phone: the app's process-wide market session and book start afresh.
    MarketSession.shared.reset();
    MonitorBook.shared.close();
    Host host = new Host();
    host.settle();
    return host;
  }

  public MainActivity activity() {
    return activity.get();
  }

  public WebView webView() {
    return activity().getBridge().getWebView();
  }

  /** Posts one plugin call as the page does and returns its callback id. */
  public String call(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject();
    message.put("callbackId", id);
    message.put("pluginId", pluginId);
    message.put("methodName", methodName);
    message.put("options", options == null ? new JSONObject() : options);
    ShadowWebView shadow = Shadow.extract(webView());
    ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    settle();
    return id;
  }

  /**
   * Lets time pass as on the phone: Robolectric's clock, which the loopers follow, and the real
   * one, which the app's own threads (sockets, news polls, the book's engine) follow, side by side.
   */
  public void waitMs(long ms) throws InterruptedException {
    for (long left = ms; left > 0; left -= 100) {
      Thread.sleep(Math.min(100, left));
      advance(Math.min(100, left));
    }
  }

  /** Moves Robolectric's clock on, running what falls due on the loopers on the way. */
  public void advance(long ms) {
    long end = SystemClock.uptimeMillis() + ms;
    // Step from task to task, so settle records each script the bridge evaluates on the way.
    for (long next; (next = main.getNextScheduledTaskTime().toMillis()) > 0 && next <= end; ) {
      ShadowSystemClock.advanceBy(Math.max(0, next - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
      settle();
    }
    ShadowSystemClock.advanceBy(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
    settle();
  }

  /** Gives the app's own threads (plugins, sockets, the book) real time until the condition holds. */
  public void until(Condition condition) throws Exception {
    long end = System.nanoTime() + 15_000_000_000L;
    for (settle(); !condition.holds(); settle()) {
      if (System.nanoTime() > end) {
        throw new AssertionError("timed out; notifications " + notifications() + ", panel " + panel());
      }
      Thread.sleep(20);
    }
  }

  /** Presses a notification action, or a button of the floating panel, by its label. */
  public void press(String label) throws Exception {
    for (StatusBarNotification posted : manager().getActiveNotifications()) {
      Notification.Action[] actions = posted.getNotification().actions;
      if (actions == null) continue;
      for (Notification.Action action : actions) {
        if (label.contentEquals(action.title)) {
          send(action.actionIntent);
          return;
        }
      }
    }
    for (TextView view : texts()) {
      if (label.contentEquals(view.getText()) && view.performClick()) {
        settle();
        return;
      }
    }
    throw new IllegalArgumentException("nothing to press: " + label);
  }

  public void send(PendingIntent intent) throws Exception {
    intent.send();
    settle();
  }

  /** Runs the main looper dry, recording each script the bridge evaluates, and the services. */
  public void settle() {
    for (int round = 0; round < 100; round++) {
      boolean busy = false;
      // Plugin methods run on the bridge's own thread: wait until it has done what was queued, and
      // record its replies one by one before a service's start runs the main looper in one go.
      if (!activity().isDestroyed()) {
        CountDownLatch plugins = new CountDownLatch(1);
        activity().getBridge().execute(plugins::countDown);
        try {
          plugins.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
      while (!main.isIdle()) {
        main.runOneTask();
        record();
        busy = true;
      }
      busy |= reap();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        deliver(intent);
        busy = true;
      }
      if (!busy && main.isIdle()) return;
    }
  }

  private void record() {
    String script = ((ShadowWebView) Shadow.extract(webView())).getLastEvaluatedJavascript();
    // Each evaluation is a new string, so a repeated reply is still recorded.
    if (script != null && script != lastScript) {
      lastScript = script;
      page.add(script.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
    }
  }

  private void deliver(Intent intent) {
    Class<? extends Service> type;
    try {
      type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type, intent).create();
      services.put(type, controller);
    }
    controller.withIntent(intent).startCommand(0, 1);
    reap();
    // A start command can answer the page at once (the session's label), with no task between.
    record();
  }

  /** Destroys each service that stopped itself, as the phone does; its next start creates a new one. */
  private boolean reap() {
    boolean any = false;
    for (Iterator<ServiceController<? extends Service>> live = services.values().iterator(); live.hasNext(); ) {
      ServiceController<? extends Service> controller = live.next();
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        live.remove();
        controller.destroy();
        any = true;
      }
    }
    return any;
  }

  /** The live instance of a service the app started, or null. */
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type);
    return controller == null ? null : type.cast(controller.get());
  }

  /** The scripts sent back to the page since the last take, as the JSON that fromNative gets. */
  public List<String> takePage() {
    settle();
    List<String> out = new ArrayList<>(page);
    page.clear();
    return out;
  }

  /** The reply to one call, or null while none came. */
  public JSONObject reply(String callbackId) throws Exception {
    for (String item : page) {
      JSONObject value = new JSONObject(item);
      if (callbackId.equals(value.optString("callbackId"))) return value;
    }
    return null;
  }

  /**
   * What the screen and the speaker show since the last look: each activity the app started, the
   * requested orientation when it changed, and the raw tone of each new player.
   */
  public List<String> screen() {
    List<String> out = new ArrayList<>();
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      out.add("activity: " + (started.getAction() != null ? started.getAction() : started.getComponent().getClassName())
          + (started.getData() == null ? "" : " " + started.getData()));
    }
    if (activity().getRequestedOrientation() != orientation) {
      orientation = activity().getRequestedOrientation();
      out.add("orientation: " + ActivityInfo.screenOrientationToString(orientation));
    }
    for (ShadowMediaPlayer player : players) {
      out.add("tone: " + app.getResources().getResourceEntryName(player.getSourceResId()));
    }
    players.clear();
    return out;
  }

  public NotificationManager manager() {
    return app.getSystemService(NotificationManager.class);
  }

  public List<String> notifications() {
    List<String> out = new ArrayList<>();
    for (StatusBarNotification posted : manager().getActiveNotifications()) {
      Notification notification = posted.getNotification();
      StringBuilder line = new StringBuilder()
          .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
          .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (notification.actions != null) {
        for (Notification.Action action : notification.actions) line.append(" [").append(action.title).append(']');
      }
      out.add(line.toString());
    }
    return out;
  }

  /** The floating panel's cards, each as its texts in order, or empty while no panel shows. */
  public List<String> panel() {
    List<String> out = new ArrayList<>();
    ViewGroup panel = panelView();
    if (panel == null) return out;
    for (int i = 0; i < panel.getChildCount(); i++) {
      List<String> texts = new ArrayList<>();
      collect(panel.getChildAt(i), texts);
      out.add(String.join(" | ", texts) + " (alpha " + panel.getAlpha()
          + (flashing((ViewGroup) panel.getChildAt(i)) ? ", flash)" : ")"));
    }
    return out;
  }

  /** Whether a card's meta line, its last text, has the flash tint. */
  public static boolean flashing(ViewGroup card) {
    List<TextView> texts = new ArrayList<>();
    views(card, texts);
    return texts.get(texts.size() - 1).getCurrentTextColor() == 0xFFF0B90B;
  }

  public ViewGroup panelView() {
    WindowManager windows = app.getSystemService(WindowManager.class);
    ShadowWindowManagerImpl shadow = Shadow.extract(windows);
    for (View view : shadow.getViews()) {
      if (view.getLayoutParams() instanceof WindowManager.LayoutParams
          && ((WindowManager.LayoutParams) view.getLayoutParams()).type
              == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        return (ViewGroup) view;
      }
    }
    return null;
  }

  private List<TextView> texts() {
    List<TextView> out = new ArrayList<>();
    ViewGroup panel = panelView();
    if (panel != null) views(panel, out);
    return out;
  }

  private static void views(View view, List<TextView> out) {
    if (view instanceof TextView) out.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }
  }

  private static void collect(View view, List<String> out) {
    List<TextView> texts = new ArrayList<>();
    views(view, texts);
    for (TextView text : texts) out.add(text.getText().toString());
  }

  /** Finishes the activity as the user does, then runs what that starts. */
  public void finish() {
    activity.pause().stop();
    activity.get().finish();
    activity.destroy();
    settle();
  }
}
