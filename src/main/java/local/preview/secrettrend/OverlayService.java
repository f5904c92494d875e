/*
 * Draws a floating panel of market cards over other apps and rebuilds it on every update intent.
 * onStartCommand removes the panel and stops on ACTION_HIDE or when overlay permission is missing.
 * Otherwise, show adds the panel window once and then replaces all its cards with ones parsed from
 * the cards JSON, falling back to a single card built from lines. A drag moves the window and
 * saves its position in shared preferences, and that saved position places the next panel. The
 * static plugin field lets the close button report back to the page.
 */
package local.preview.secrettrend;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Draggable system overlay showing market cards. */
public class OverlayService extends Service {
  public static final String ACTION_UPDATE = "local.preview.secrettrend.OVERLAY_UPDATE";
  public static final String ACTION_HIDE = "local.preview.secrettrend.OVERLAY_HIDE";
  public static final String EXTRA_LINES = "lines";
  public static final String EXTRA_CARDS = "cards";
  public static final String EXTRA_OPACITY = "opacity";
  public static final String EXTRA_FLASH = "flash";

  /**
   * Set by the plugin's load; while it is null, closing only removes the panel and stops the
   * service.
   */
  static OverlayPlugin plugin;
  private WindowManager windowManager;
  private LinearLayout panel;
  private WindowManager.LayoutParams params;
  /**
   * Drag state: the raw touch point and window position at touch down, and whether the touch has
   * moved past the slop.
   */
  private float downX;
  private float downY;
  private int startX;
  private int startY;
  private boolean dragging;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_HIDE.equals(intent.getAction())) {
      removePanel();
      stopSelf();
      return START_NOT_STICKY;
    }
    // This check also catches permission revoked while the panel is shown, in which case the
    // existing panel is removed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      removePanel();
      stopSelf();
      return START_NOT_STICKY;
    }
    String lines = intent == null ? "" : intent.getStringExtra(EXTRA_LINES);
    String cards = intent == null ? "[]" : intent.getStringExtra(EXTRA_CARDS);
    show(
        lines == null ? "" : lines,
        cards == null ? "[]" : cards,
        intent == null ? 0 : intent.getIntExtra(EXTRA_OPACITY, 0),
        intent != null && intent.getBooleanExtra(EXTRA_FLASH, false));
    return START_NOT_STICKY;
  }

  private void show(String lines, String cards, int opacity, boolean flash) {
    // The window is added once per panel; later updates reuse it and only swap its children.
    if (panel == null) {
      windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
      panel = new LinearLayout(this);
      panel.setOrientation(LinearLayout.VERTICAL);
      panel.setBackgroundColor(Color.TRANSPARENT);
      int type =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
              : WindowManager.LayoutParams.TYPE_PHONE;
      // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets touches
      // outside the panel pass through to it.
      params =
          new WindowManager.LayoutParams(
              WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT,
              type,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
              PixelFormat.TRANSLUCENT);
      params.gravity = Gravity.TOP | Gravity.START;
      SharedPreferences prefs = getSharedPreferences("secret_trend_overlay", MODE_PRIVATE);
      // With gravity at the top-left, the saved x and y are pixel offsets from that corner, 24 and
      // 160 before any drag.
      params.x = prefs.getInt("x", 24);
      params.y = prefs.getInt("y", 160);
      windowManager.addView(panel, params);
    }
    panel.removeAllViews();
    // The result is copied into a mutable list so the fallback card can be added to it.
    List<FloatCards.Card> snapshot = new ArrayList<>(FloatCards.parse(cards));
    if (snapshot.isEmpty()) {
      snapshot.add(fallback(lines));
    }
    for (int i = 0; i < snapshot.size(); i++) {
      panel.addView(card(snapshot.get(i), flash, i == 0));
    }
    // Opacity is a transparency percentage clamped to 0 through 100: 0 gives alpha 1, 30 gives
    // 0.7, and 150 clamps to 100, giving 0.
    float alpha = 1f - Math.max(0, Math.min(100, opacity)) / 100f;
    panel.setAlpha(alpha);
    // Relays out the window so it wraps the new set of cards.
    windowManager.updateViewLayout(panel, params);
  }

  private FloatCards.Card fallback(String lines) {
    // Newlines become spaces, so multi-line text shows as one run in the meta line.
    String text = lines == null || lines.isEmpty() ? "量能未就绪 · 方向未就绪" : lines.replace('\n', ' ');
    // The tone "flat" is neither up nor down, so its change text stays grey.
    return new FloatCards.Card("未选择", "—", "—", "flat", text);
  }

  private View card(FloatCards.Card snapshot, boolean flash, boolean first) {
    LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setPadding(dp(14), dp(12), dp(12), dp(12));
    GradientDrawable chrome = new GradientDrawable();
    chrome.setColor(Color.parseColor("#171E28"));
    chrome.setCornerRadius(dp(18));
    container.setBackground(chrome);
    // Every card drags the whole window, because all of them share the same params.
    container.setOnTouchListener(this::drag);
    LinearLayout.LayoutParams cardParam =
        new LinearLayout.LayoutParams(dp(232), LinearLayout.LayoutParams.WRAP_CONTENT);
    cardParam.bottomMargin = dp(8);
    container.setLayoutParams(cardParam);

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.mipmap.ic_launcher);
    LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(dp(22), dp(22));
    iconParam.rightMargin = dp(8);
    icon.setLayoutParams(iconParam);
    TextView pair = text(snapshot.pair, 13, Color.parseColor("#E8EEF6"));
    pair.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    header.addView(icon);
    header.addView(pair);
    TextView open = action("展开");
    open.setOnClickListener(v -> openApp());
    header.addView(open);
    // Only the first card carries the close button.
    if (first) {
      TextView close = action("关闭");
      // removePanel runs before stopSelf, so the removePanel call in onDestroy finds panel null
      // and does nothing.
      close.setOnClickListener(v -> {
        removePanel();
        if (plugin != null) plugin.notifyClosed();
        stopSelf();
      });
      header.addView(close);
    }
    container.addView(header);

    TextView price = text(snapshot.price, 28, Color.WHITE);
    price.setGravity(Gravity.CENTER_HORIZONTAL);
    price.setPadding(0, dp(6), 0, 0);
    container.addView(price);

    int changeColor = Color.parseColor("#9AA6B6");
    // Up is green, down is red, and any other tone keeps the grey default.
    if ("up".equals(snapshot.tone)) changeColor = Color.parseColor("#22C55E");
    else if ("down".equals(snapshot.tone)) changeColor = Color.parseColor("#EF4444");
    TextView change = text(snapshot.change, 14, changeColor);
    change.setGravity(Gravity.CENTER_HORIZONTAL);
    change.setPadding(0, dp(2), 0, 0);
    container.addView(change);

    // Flash only tints the meta line; the price and change colours do not depend on it.
    TextView meta = text(snapshot.meta, 12,
        flash ? Color.parseColor("#F0B90B") : Color.parseColor("#9AA6B6"));
    meta.setGravity(Gravity.CENTER_HORIZONTAL);
    meta.setPadding(0, dp(6), 0, 0);
    container.addView(meta);
    return container;
  }
  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    return view;
  }

  private TextView action(String value) {
    TextView view = text(value, 12, Color.parseColor("#8B98A5"));
    view.setPadding(dp(8), dp(4), dp(4), dp(4));
    view.setClickable(true);
    view.setOnTouchListener((v, event) -> false);
    return view;
  }

  private void openApp() {
    Intent open = new Intent(this, MainActivity.class);
    // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
    // activity when it is already on top.
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(open);
  }

  private boolean drag(View view, MotionEvent event) {
    // Records the raw touch point and the window position at touch down, so later moves are
    // measured from them. The down is consumed, so the moves that follow come to this card.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      downX = event.getRawX();
      downY = event.getRawY();
      startX = params.x;
      startY = params.y;
      dragging = false;
      return true;
    }
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      float dx = event.getRawX() - downX;
      float dy = event.getRawY() - downY;
      // Start dragging only once the finger has moved beyond a small touch slop.
      if (dragging || dx * dx + dy * dy >= dp(8) * dp(8)) {
        // Once past the slop, dragging stays true, so moving back near the start still moves the
        // window. At density 2 the slop is 16 px: a move of (10, 13) gives 269, which is at least
        // 256, so it starts a drag.
        dragging = true;
        params.x = startX + Math.round(dx);
        params.y = startY + Math.round(dy);
        windowManager.updateViewLayout(panel, params);
        // The position is saved on every move step, not only when the finger lifts.
        getSharedPreferences("secret_trend_overlay", MODE_PRIVATE)
            .edit()
            .putInt("x", params.x)
            .putInt("y", params.y)
            .apply();
        return true;
      }
    }
    return false;
  }

  private int dp(int value) {
    // Rounds density-independent units to pixels: at density 2.75, dp(14) is 38.5 and rounds to
    // 39.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void removePanel() {
    // Clearing panel makes the next show build a new window; a repeat call finds panel null and
    // does nothing.
    if (panel != null && windowManager != null) windowManager.removeView(panel);
    panel = null;
  }

  @Override
  public void onDestroy() {
    removePanel();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
