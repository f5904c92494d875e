/*
 * Decides whether an alert repeats the one already ringing, and why a ring must not start.
 */
package local.preview.secrettrend;

public final class AlertPolicy {
  private AlertPolicy() {}

  /**
   * A null or empty active key never matches, so keyless alerts are never repeats.
   */
  public static boolean sameEvent(String activeKey, String nextKey) {
    return activeKey != null && !activeKey.isEmpty() && activeKey.equals(nextKey);
  }

  /**
   * The first true flag in this order wins; an empty string means ringing may go ahead.
   */
  public static String blockReason(
      boolean expired,
      boolean muted,
      boolean notificationsAllowed,
      boolean channelEnabled,
      boolean doNotDisturb,
      boolean ringerSilent
  ) {
    if (expired) return "已到期";
    if (muted) return "已静音";
    if (!notificationsAllowed) return "没有通知权限，没有开始铃声";
    if (!channelEnabled) return "通知渠道已关闭，没有开始铃声";
    if (doNotDisturb) return "系统勿扰中，没有开始铃声";
    if (ringerSilent) return "系统静音，没有开始铃声";
    return "";
  }
}
