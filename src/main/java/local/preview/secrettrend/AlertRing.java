/*
 * Rings a looping alert tone alongside a high-importance notification whose close button or
 * dismissal stops it. The public start and stop methods only post work to the main looper. There,
 * under one lock, startOnMain checks the block rules, posts the notification, takes transient
 * audio focus and starts the player, and stopOnMain tears all three down. The player, focus
 * objects and active key are static, so the whole process has a single ring. A repeat start with
 * the same key while ringing only refreshes the notification text.
 */
package local.preview.secrettrend;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class AlertRing {
  /**
   * Android fixes a channel's settings once it is created, so changing how the channel is set up
   * needs a new id.
   */
  public static final String CHANNEL_ID = "secret-trend-ring-v1";
  public static final String ACTION_STOP = "local.preview.secrettrend.ALERT_STOP";
  private static final int NOTIFICATION_ID = 77;
  private static final Object LOCK = new Object();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static MediaPlayer player;
  private static AudioFocusRequest focusRequest;
  private static AudioManager.OnAudioFocusChangeListener focusListener;
  /**
   * Set only after a ring starts successfully, and cleared by stopOnMain.
   */
  private static String activeKey = "";

  private AlertRing() {}

  public static void start(Context context, String title, String body, String key, boolean muted) {
    start(context, title, body, key, muted, null);
  }

  /**
   * Nulls are replaced with defaults (tinkerbell sound, a default title, empty body and key)
   * before posting, so the main-thread code never sees them.
   */
  public static void start(Context context, String title, String body, String key, boolean muted, String ring) {
    Context app = context.getApplicationContext();
    String soundAlias = ring == null ? "tinkerbell" : ring;
    MAIN.post(() -> startOnMain(app, title == null ? "交易提醒" : title, body == null ? "" : body, key == null ? "" : key, muted, soundAlias));
  }

  public static void stop(Context context) {
    Context app = context.getApplicationContext();
    MAIN.post(() -> stopOnMain(app));
  }

  /**
   * If any block reason applies, the call returns without touching an existing ring, so a blocked
   * alert neither starts nor stops sound.
   */
  private static void startOnMain(Context context, String title, String body, String key, boolean muted, String soundAlias) {
    synchronized (LOCK) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      String reason = AlertPolicy.blockReason(
          AppExpiry.expired(System.currentTimeMillis()),
          muted,
          canNotify(context, manager),
          channelOpen(context, manager),
          inDoNotDisturb(manager),
          ringerSilent(context)
      );
      if (!reason.isEmpty()) return;
      // For the same key while a player exists, only the notification text is updated and the
      // current ring keeps going instead of restarting.
      if (player != null && AlertPolicy.sameEvent(activeKey, key)) {
        post(context, title, body);
        return;
      }
      // Any earlier ring is torn down first, releasing its player and focus, so a new key replaces
      // it.
      stopPlayer(context);
      if (!post(context, title, body)) return;
      // If focus or the player fails, the notification is removed so that no stop button is left
      // without a sound.
      if (!requestFocus(context) || !startPlayer(context, soundAlias)) {
        cancel(context);
        return;
      }
      // Recorded only after both steps succeed, so a failed start never counts as active for later
      // repeats.
      activeKey = key;
    }
  }

  private static void stopOnMain(Context context) {
    synchronized (LOCK) {
      stopPlayer(context);
      cancel(context);
      activeKey = "";
    }
  }

  /**
   * Before Android 13 there is no runtime notification permission, so only a missing manager
   * blocks.
   */
  private static boolean canNotify(Context context, NotificationManager manager) {
    if (manager == null) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Creates the channel on first use with its own sound off, because the tone comes from
   * MediaPlayer. It is then read back, so a channel the user disabled (importance none) blocks
   * ringing.
   */
  private static boolean channelOpen(Context context, NotificationManager manager) {
    if (manager == null) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
    if (channel == null) {
      channel = new NotificationChannel(CHANNEL_ID, "交易提醒", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("收盘翻转和量能提醒。点关闭提醒才会停铃。");
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
      channel = manager.getNotificationChannel(CHANNEL_ID);
    }
    return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  private static boolean inDoNotDisturb(NotificationManager manager) {
    if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
    int filter = manager.getCurrentInterruptionFilter();
    return filter != NotificationManager.INTERRUPTION_FILTER_ALL
        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
  }

  /**
   * Vibrate mode also counts as silent, so the tone plays only in normal ringer mode.
   */
  private static boolean ringerSilent(Context context) {
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (audioManager == null) return false;
    int mode = audioManager.getRingerMode();
    return mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE;
  }

  /**
   * Posting under the same id replaces the visible notification. The stop intent serves as both
   * the action button and the delete intent, so swiping the notification away also stops the ring.
   */
  private static boolean post(Context context, String title, String body) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return false;
    Intent stopIntent = new Intent(context, AlertRingReceiver.class);
    stopIntent.setAction(ACTION_STOP);
    PendingIntent stopPending = PendingIntent.getBroadcast(
        context,
        7,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent openPending = PendingIntent.getActivity(
        context,
        8,
        new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL_ID)
        : new Notification.Builder(context);
    Notification notification = builder
        .setSmallIcon(R.drawable.ic_stat_monitor)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(openPending)
        .setDeleteIntent(stopPending)
        .addAction(new Notification.Action(
            android.R.drawable.ic_menu_close_clear_cancel,
            "关闭提醒",
            stopPending))
        .build();
    manager.notify(NOTIFICATION_ID, notification);
    return true;
  }

  /**
   * A permanent focus loss posts a stop; transient losses are ignored, so the tone keeps looping
   * through them. The listener and request are kept in static fields so stopPlayer can abandon the
   * same focus later.
   */
  private static boolean requestFocus(Context context) {
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (audioManager == null) return false;
    focusListener = focusChange -> {
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stop(context);
    };
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(attributes)
          .setOnAudioFocusChangeListener(focusListener)
          .build();
      return audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    return audioManager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_NOTIFICATION,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  /**
   * The alias maps to a raw resource name, and a lookup result of 0 falls back to the bundled
   * tinkerbell tone. MediaPlayer.create returns null on failure, which the caller treats as a
   * failed start.
   */
  private static boolean startPlayer(Context context, String soundAlias) {
    int resource = context.getResources().getIdentifier(AlertTones.rawName(soundAlias), "raw", context.getPackageName());
    MediaPlayer next = MediaPlayer.create(context, resource == 0 ? R.raw.alert_tinkerbell : resource);
    if (next == null) return false;
    next.setLooping(true);
    next.start();
    player = next;
    return true;
  }

  /**
   * Also works when nothing is ringing: a null player is skipped, and focus is abandoned through
   * whichever of the request or listener is still held.
   */
  private static void stopPlayer(Context context) {
    if (player != null) {
      try {
        // stop throws IllegalStateException in some player states; the exception is ignored so
        // release still runs.
        player.stop();
      } catch (IllegalStateException ignored) {}
      player.release();
      player = null;
    }
    AudioManager audioManager = context.getSystemService(AudioManager.class);
    if (audioManager == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
      audioManager.abandonAudioFocusRequest(focusRequest);
    } else if (focusListener != null) {
      audioManager.abandonAudioFocus(focusListener);
    }
    focusRequest = null;
    focusListener = null;
  }

  private static void cancel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancel(NOTIFICATION_ID);
  }
}
