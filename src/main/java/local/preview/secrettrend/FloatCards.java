/*
 * Parses a JSON array of up to three display cards, filling gaps with placeholders; any parse
 * error yields an empty list.
 */
package local.preview.secrettrend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FloatCards {
  private FloatCards() {}

  public static List<Card> parse(String json) {
    ArrayList<Card> cards = new ArrayList<>();
    if (json == null || json.trim().isEmpty()) return cards;
    try {
      JSONArray array = new JSONArray(json);
      // Only the first three indices are read, so a skipped non-object entry among them leaves
      // fewer than three cards.
      int count = Math.min(3, array.length());
      for (int i = 0; i < count; i++) {
        JSONObject item = array.optJSONObject(i);
        if (item == null) continue;
        String tone = item.optString("tone", "flat");
        // Any tone other than up or down becomes flat.
        if (!"up".equals(tone) && !"down".equals(tone)) tone = "flat";
        String pair = item.optString("pair", "").trim();
        String price = item.optString("price", "—");
        String change = item.optString("change", "—");
        // An empty pair shows a not-selected placeholder; an empty price or change shows a dash.
        cards.add(new Card(
            pair.isEmpty() ? "未选择" : pair,
            price.isEmpty() ? "—" : price,
            change.isEmpty() ? "—" : change,
            tone,
            item.optString("meta", "")
        ));
      }
    } catch (Exception ignored) {
      // Cards built before the error are discarded.
      return new ArrayList<>();
    }
    return cards;
  }

  /**
   * Immutable value holder with no null checks of its own.
   */
  public static final class Card {
    public final String pair;
    public final String price;
    public final String change;
    public final String tone;
    public final String meta;

    public Card(String pair, String price, String change, String tone, String meta) {
      this.pair = pair;
      this.price = price;
      this.change = change;
      this.tone = tone;
      this.meta = meta;
    }
  }
}
