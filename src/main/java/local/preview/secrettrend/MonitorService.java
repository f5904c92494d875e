/*
 * Keeps a foreground notification up while market data is held or an alarm book is configured, and
 * sends each start intent down one startup or shutdown path. onCreate wires the callbacks: session
 * labels update the notification, page frames go to the book, and book listener events are posted
 * to the main thread as either a new resident text or an intent for OverlayService. The start and
 * book paths check AppExpiry first, and once it has passed they show the expired text and stop
 * instead. A self-reposting runnable repeats that check every minute and refreshes the
 * notification. The enabled flag lives in shared preferences under PREF and is read and written
 * through the static helpers.
 */
package local.preview.secrettrend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;

/** Foreground service that keeps the market monitor resident. */
public class MonitorService extends Service {
  /**
   * Actions handled by onStartCommand; a null intent and any action not listed here fall through
   * to the start path.
   */
  public static final String ACTION_START = "local.preview.secrettrend.MONITOR_START";
  public static final String ACTION_STOP = "local.preview.secrettrend.MONITOR_STOP";
  public static final String ACTION_RELEASE = "local.preview.secrettrend.MONITOR_RELEASE";
  public static final String ACTION_BOOK = "local.preview.secrettrend.MONITOR_BOOK";
  public static final String ACTION_SYNC = "local.preview.secrettrend.MONITOR_SYNC";
  public static final String ACTION_RESET = "local.preview.secrettrend.MONITOR_RESET";
  /**
   * The start path reads text and news, where news is a JSON array of strings; the book path reads
   * config.
   */
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_CONFIG = "config";
  public static final String EXTRA_NEWS = "news";
  public static final String PREF = "secret_trend_monitor";
  public static final String KEY_ENABLED = "enabled";
  private static final String CHANNEL_ID = "secret-trend-monitor";
  private static final int NOTIFICATION_ID = 42;
  private static final long EXPIRY_CHECK_MS = 60_000L;
  private static final String EXPIRED_TEXT = "此测试版本已于北京时间 2026-12-31 00:00 到期";

  /**
   * Listener callbacks go through mainHandler, so the notification and overlay work runs on the
   * main thread whatever thread the book calls from.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Handler expiryHandler = new Handler(Looper.getMainLooper());
  private final Runnable expiryRunnable = this::onExpiryTick;
  /**
   * Ensures only one tick chain is pending; only onDestroy clears it, so a running tick re-posts
   * itself instead of re-arming.
   */
  private boolean expiryArmed;
  /**
   * Set by present after startForeground and cleared by hideForeground; the book path checks it so
   * it does not re-post a notification that is already showing.
   */
  private boolean foreground;
  /**
   * Last non-empty text given to show; it is reused when show gets null or empty text, and on
   * every expiry tick.
   */
  private String residentText = "正在计算行情";

  /**
   * Returns true when the flag was never written or forgetEnabled has removed it.
   */
  public static boolean enabled(Context context) {
    return context.getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background, so a
   * later enabled call in this process already sees the new value.
   */
  public static void setEnabled(Context context, boolean enabled) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREF, MODE_PRIVATE).edit();
    editor.putBoolean(KEY_ENABLED, enabled);
    editor.apply();
  }

  /** Clears the persisted enabled flag. */
  public static void forgetEnabled(Context context) {
    // Removing the key, rather than writing false, makes enabled fall back to its true default.
    context.getSharedPreferences(PREF, MODE_PRIVATE).edit().remove(KEY_ENABLED).apply();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createChannel();
    // Session labels pass through show, so each non-empty label also becomes residentText.
    MarketSession.shared.setLabelCallback(this, this::show);
    MarketSession.shared.setFrameCallback(frame -> MonitorBook.shared.onPageFrame(frame));
    MonitorBook.shared.setListener(new MonitorBook.Listener() {
      @Override
      public void onResident(String text) {
        // Empty resident text is dropped, so the book cannot blank the notification.
        if (text == null || text.isEmpty()) return;
        mainHandler.post(() -> show(text));
      }

      @Override
      public void onOverlay(boolean visible, String lines, String cards, int opacity, boolean flash) {
        mainHandler.post(() -> deliverOverlay(visible, lines, cards, opacity, flash));
      }
    });
  }

  /**
   * A hide needs no extras; for an update, null lines and cards become an empty string and an
   * empty JSON array, so the overlay always gets parseable values.
   */
  private void deliverOverlay(boolean visible, String lines, String cards, int opacity, boolean flash) {
    Intent intent = new Intent(this, OverlayService.class);
    if (!visible) {
      intent.setAction(OverlayService.ACTION_HIDE);
    } else {
      intent.setAction(OverlayService.ACTION_UPDATE);
      intent.putExtra(OverlayService.EXTRA_LINES, lines == null ? "" : lines);
      intent.putExtra(OverlayService.EXTRA_CARDS, cards == null ? "[]" : cards);
      intent.putExtra(OverlayService.EXTRA_OPACITY, opacity);
      intent.putExtra(OverlayService.EXTRA_FLASH, flash);
    }
    startService(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? ACTION_START : intent.getAction();
    // Unlike stop, reset removes the enabled flag instead of writing false, and cancels every
    // notification the app has posted, not only the foreground one.
    if (ACTION_RESET.equals(action)) {
      // Clear every runtime and UI path owned by this process, then stop this service instance.
      MonitorBook.shared.close();
      MarketSession.shared.reset();
      forgetEnabled(this);
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) manager.cancelAll();
      hideForeground();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Stop and release share this teardown, but only stop records the user's choice, so release
    // leaves enabled as it was; onDestroy removes the pending expiry tick.
    if (ACTION_STOP.equals(action) || ACTION_RELEASE.equals(action)) {
      if (ACTION_STOP.equals(action)) setEnabled(this, false); // user-initiated shutdown
      MonitorBook.shared.close();
      AlertRing.stop(this);
      MarketSession.shared.stop();
      hideForeground();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (ACTION_BOOK.equals(action)) {
      // Stop at the expiry boundary before configuring the alarm book.
      if (AppExpiry.expired(System.currentTimeMillis())) {
        show(EXPIRED_TEXT);
        AlertRing.stop(this);
        MonitorBook.shared.close();
        hideForeground();
        stopSelf();
        return START_NOT_STICKY;
      }
      // show brings the service to the foreground before configure runs; when it is already
      // foreground, the current text is kept.
      if (!foreground) show(residentText);
      armExpiryCheck();
      MonitorBook.shared.configure(this, intent == null ? "{}" : intent.getStringExtra(EXTRA_CONFIG));
      return START_NOT_STICKY;
    }
    // Once expired, do not start holding market data again.
    if (AppExpiry.expired(System.currentTimeMillis())) {
      // show runs before hideForeground, so the service enters the foreground at least once on
      // this path; hideForeground then removes that notification again.
      show(EXPIRED_TEXT);
      AlertRing.stop(this);
      MarketSession.shared.stop();
      hideForeground();
      stopSelf();
      return START_NOT_STICKY;
    }
    String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
    if (text == null || text.isEmpty()) text = "正在监控行情和快讯";
    show(text);
    armExpiryCheck();
    // A start marks the monitor enabled again, which undoes an earlier user stop.
    setEnabled(this, true);
    // readNews gives an empty list when the news extra is missing or malformed, so hold always
    // receives a list.
    MarketSession.shared.hold(text, readNews(intent));
    return START_NOT_STICKY;
  }

  /**
   * Removing the task tears down the session and the foreground state but leaves the enabled flag
   * as it is; the book is closed later, in onDestroy.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    AlertRing.stop(this);
    MarketSession.shared.stop();
    hideForeground();
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Pending ticks are removed first, so no tick can bring the notification back after teardown.
    expiryHandler.removeCallbacks(expiryRunnable);
    expiryArmed = false;
    AlertRing.stop(this);
    MonitorBook.shared.close();
    super.onDestroy();
  }

  /** Checks the expiry once a minute and shuts the service down when it has passed. */
  private void onExpiryTick() {
    if (AppExpiry.expired(System.currentTimeMillis())) {
      AlertRing.stop(this);
      MarketSession.shared.stop();
      show(EXPIRED_TEXT);
      hideForeground();
      stopSelf();
      return;
    }
    // Re-post the resident notification on every tick.
    present(residentText);
    // The tick re-posts itself; expiryArmed stays true, so armExpiryCheck never starts a second
    // chain alongside this one.
    expiryHandler.postDelayed(expiryRunnable, EXPIRY_CHECK_MS);
  }

  private void armExpiryCheck() {
    if (expiryArmed) return;
    expiryArmed = true;
    expiryHandler.postDelayed(expiryRunnable, EXPIRY_CHECK_MS);
  }

  private void hideForeground() {
    // Returns early when not foreground; STOP_FOREGROUND_REMOVE, and stopForeground(true) before
    // API 24, also take down the notification.
    if (!foreground) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    else stopForeground(true);
    foreground = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void show(String text) {
    // Null or empty text re-presents the previous text instead of clearing it: show("") after
    // show("A") still displays "A".
    if (text == null || text.isEmpty()) {
      present(residentText);
      return;
    }
    residentText = text;
    present(text);
  }

  private void present(String text) {
    Notification notification = buildNotification(text);
    // From API 29, startForeground takes a third argument that declares the data-sync service
    // type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    foreground = true;
  }

  private void createChannel() {
    // Notification channels exist only from Android O; older builders are created without a
    // channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel =
        new NotificationChannel(CHANNEL_ID, "行情监控", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("应用还开着时保持行情和快讯。可以在通知里停止。");
    // A null sound keeps this low-importance channel silent.
    channel.setSound(null, null);
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  private Notification buildNotification(String text) {
    // Request codes 0 and 1 keep the open and stop PendingIntents distinct; FLAG_IMMUTABLE stops
    // the receiver from altering their intents.
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent openPending =
        PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification's stop button sends ACTION_STOP, the user-initiated path that writes
    // enabled as false.
    Intent stop = new Intent(this, MonitorService.class);
    stop.setAction(ACTION_STOP);
    PendingIntent stopPending =
        PendingIntent.getService(
            this,
            1,
            stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
    return builder
        .setSmallIcon(R.drawable.ic_stat_monitor)
        .setContentTitle("秘密趋势V2 行情监控")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(openPending)
        .addAction(
            new Notification.Action(
                android.R.drawable.ic_menu_close_clear_cancel, "停止", stopPending))
        .build();
  }

  /** Reads the JSON array of news strings passed with the start intent. */
  private static ArrayList<String> readNews(Intent intent) {
    ArrayList<String> values = new ArrayList<>();
    if (intent == null) return values;
    String json = intent.getStringExtra(EXTRA_NEWS);
    if (json == null || json.isEmpty()) return values;
    try {
      JSONArray array = new JSONArray(json);
      // getString coerces non-string elements to text; if parsing fails partway, the elements
      // already read are kept.
      for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
    } catch (Exception ignored) {
      // A malformed payload must not stop the monitor itself.
    }
    return values;
  }
}
