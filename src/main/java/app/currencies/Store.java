/*
 * Persists the app's settings in one private SharedPreferences file through static getters and
 * setters, each supplying its own default when a key is absent. Every setter writes with apply(),
 * so the change lands in memory at once and reaches disk in the background. The Travel calculator
 * state is stored under separate keys and rebuilt, with its values checked, by travel().
 */
package app.currencies;

import android.content.Context;
import android.content.SharedPreferences;

/** Small key/value store for the app's preferences. */
final class Store {

    private Store() {}

    private static SharedPreferences prefs(Context c) {
        // Each accessor opens the same named file, so every key below shares one store.
        return c.getSharedPreferences("currencies", Context.MODE_PRIVATE);
    }

    static String from(Context c) { return prefs(c).getString("from", "SEK"); }
    static String to(Context c) {
        String t = prefs(c).getString("to", "EUR");
        // Keeps the pair from ever being the same currency without writing anything back; for
        // example, from "SEK" with a stored to of "SEK" gives "EUR", and from "EUR" with to "EUR"
        // gives "USD".
        if (t.equals(from(c))) t = from(c).equals("EUR") ? "USD" : "EUR";
        return t;
    }
    static void setPair(Context c, String from, String to) {
        prefs(c).edit().putString("from", from).putString("to", to).apply();
    }
    static String amount(Context c) { return prefs(c).getString("amount", "100"); }
    static void setAmount(Context c, String a) { prefs(c).edit().putString("amount", a).apply(); }
    static int limit(Context c) { return prefs(c).getInt("limit", 5); }
    static void setLimit(Context c, int pct) { prefs(c).edit().putInt("limit", pct).apply(); }
    static final int[] LIMITS = {2, 3, 5, 8};
    /** Which screen to show; defaults to "auto". */
    static String screen(Context c) { return prefs(c).getString("screen", "auto"); }
    static void setScreen(Context c, String s) { prefs(c).edit().putString("screen", s).apply(); }
    static Travel.Model travel(Context c) {
        SharedPreferences p = prefs(c);
        Travel.Model m = new Travel.Model();
        // Codes fall back to EUR on top and SEK below; if both are equal, the bottom is replaced
        // so the quote never converts a currency into itself.
        m.topCode = p.getString("t_a", "EUR");
        m.bottomCode = p.getString("t_b", "SEK");
        if (m.topCode.equals(m.bottomCode))
            m.bottomCode = m.topCode.equals("SEK") ? "EUR" : "SEK";
        m.topActive = p.getBoolean("t_top", true);
        m.entry = p.getString("t_entry", "");
        // The pattern allows up to 9 integer digits and up to 2 decimals, the same caps Travel.key
        // enforces; any other stored text is dropped, so the entry is empty.
        if (!m.entry.matches("\\d{0,9}(\\.\\d{0,2})?")) m.entry = "";
        // Recents are parsed and filtered by the model itself, which drops malformed records and
        // stops at its cap.
        m.setRecentsText(p.getString("t_recent", ""));
        return m;
    }
    static void setTravel(Context c, Travel.Model m) {
        prefs(c).edit()
                .putString("t_a", m.topCode).putString("t_b", m.bottomCode)
                .putBoolean("t_top", m.topActive).putString("t_entry", m.entry)
                .putString("t_recent", m.recentsText())
                .apply();
    }
    static boolean startOnTravel(Context c) { return prefs(c).getBoolean("start_travel", false); }
    static void setStartOnTravel(Context c, boolean b) {
        prefs(c).edit().putBoolean("start_travel", b).apply();
    }
}
