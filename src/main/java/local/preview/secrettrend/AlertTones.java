/*
 * Maps a ring alias to a raw resource name; null or unknown aliases fall back to the tinkerbell
 * tone.
 */
package local.preview.secrettrend;

public final class AlertTones {
  private AlertTones() {}

  public static String rawName(String alias) {
    if ("beep".equals(alias)) return "alert_beep";
    if ("pixiedust".equals(alias)) return "alert_pixiedust";
    if ("drip".equals(alias)) return "alert_drip";
    if ("tweeters".equals(alias)) return "alert_tweeters";
    return "alert_tinkerbell";
  }
}
