/*
 * Holds a fixed expiry instant in epoch milliseconds; expired is true from that instant onward.
 */
package local.preview.secrettrend;

public final class AppExpiry {
  public static final long EXPIRES_AT_MS = 1798646400000L;
  public static final String NOTICE = "此测试版本已于北京时间 2026-12-31 00:00 到期";

  private AppExpiry() {}

  public static boolean expired(long nowMs) {
    return nowMs >= EXPIRES_AT_MS;
  }
}
