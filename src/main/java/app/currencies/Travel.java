package app.currencies;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure logic for the Travel screen: a two-row quote calculator where the
 * inactive row is derived from the typed one, plus a small recents list of
 * committed conversions. Hard caps keep the stored state bounded no matter
 * what is typed.
 */
final class Travel {

    /**
     * Also bounds the whole part for the Long.parseLong in display and the \d{0,9} check in
     * Store.travel.
     */
    static final int MAX_INT_DIGITS = 9;        // amounts up to 999 999 999
    static final int MAX_DECIMALS = 2;
    static final int MAX_RECENT = 6;

    private Travel() {}

    /**
     * Rates are stale once they are this many days old or older (isStale uses >=).
     */
    static final int STALE_DAYS = 5;

    /** The calculator state. {@code entry} is the raw typed text; the opposite
     *  row is always derived from it and the cached rates. */
    static final class Model {
        String topCode = "EUR";
        String bottomCode = "SEK";
        /** True while the top row is active (the one being typed into). */
        boolean topActive = true;
        String entry = "";
        final List<String> recents = new ArrayList<>();

        String inCode() { return topActive ? topCode : bottomCode; }
        String outCode() { return topActive ? bottomCode : topCode; }

        /** Apply one keypad key: digits, ".", "B" (backspace), "C" (clear). */
        void key(char k) {
            if (k == 'C') {
                // Commit first so the cleared reading lands in recents.
                commit();
                entry = "";
            } else {
                entry = Travel.key(entry, k);
            }
        }

        /** Swap the two rows' currencies, carrying the active row and entry. */
        void swap() {
            // Commit while the reading still has its old codes. After the swap inCode() is
            // unchanged, so the typed amount keeps its currency and moves to the other row.
            commit();
            String t = topCode;
            topCode = bottomCode;
            bottomCode = t;
            topActive = !topActive;
        }

        /** Make one row active, starting with an empty entry. */
        void activate(boolean top) {
            // Tapping the already active row keeps its entry.
            if (top == topActive) return;
            commit();
            topActive = top;
            entry = "";
        }

        /** Pick a currency for one row. Picking the other row's current
         *  currency swaps the two instead of ever producing a same-currency
         *  quote. */
        void pick(boolean top, String code) {
            if (code == null || code.isEmpty()) return;
            String mine = top ? topCode : bottomCode;
            String other = top ? bottomCode : topCode;
            if (code.equals(mine)) return;
            // Choosing the other row's currency swaps the rows, so both rows never hold the same
            // code.
            if (code.equals(other)) { swap(); return; }
            commit();
            if (top) topCode = code; else bottomCode = code;
        }

        /** Remember the current reading (call before it changes). */
        void commit() {
            // Only positive amounts are recorded. Empty or unparseable text gives 0, and NaN also
            // fails this test.
            if (!(Travel.value(entry) > 0)) return;
            // cleanEntry makes "12." and "12" the same record, so they count as duplicates.
            String item = Travel.cleanEntry(entry) + "|" + inCode() + "|" + outCode();
            // A repeated reading moves to the front instead of appearing twice. Trimming then
            // drops the oldest records.
            recents.remove(item);
            recents.add(0, item);
            while (recents.size() > MAX_RECENT) recents.remove(recents.size() - 1);
        }

        /** Reload a recent reading into the top row. */
        void load(int index) {
            if (index < 0 || index >= recents.size()) return;
            String[] p = recents.get(index).split("\\|");
            // A malformed record changes nothing, and the current reading is not committed.
            if (p.length != 3) return;
            commit();
            topCode = p[1];
            bottomCode = p[2];
            topActive = true;
            entry = p[0];
        }

        double amount() { return value(entry); }

        /** The opposite row's value for the given rates, or NaN. */
        double result(Rates.Data d) {
            if (d == null) return Double.NaN;
            double r = d.rate(inCode(), outCode(), d.ref);
            // NaN from the rate stays NaN so the screen can show "–".
            return Double.isNaN(r) ? Double.NaN : amount() * r;
        }

        /** Recents serialized as {@code amount|from|to} records joined by
         *  {@code ;}. Currency codes are three letters, so the two delimiters
         *  cannot appear in a code. */
        String recentsText() {
            StringBuilder sb = new StringBuilder();
            for (String r : recents) {
                if (sb.length() > 0) sb.append(';');
                sb.append(r);
            }
            return sb.toString();
        }

        /** Load recents from storage, dropping anything malformed. */
        void setRecentsText(String stored) {
            recents.clear();
            if (stored == null || stored.isEmpty()) return;
            for (String rec : stored.split(";")) {
                String[] p = rec.split("\\|");
                // Applies the same rules commit() keeps. Once MAX_RECENT records are kept, the
                // rest are ignored, which keeps the newest because index 0 is newest.
                if (p.length != 3) continue;
                if (!(Travel.value(p[0]) > 0)) continue;
                if (p[1].length() != 3 || p[2].length() != 3) continue;
                if (recents.size() >= MAX_RECENT) break;
                recents.add(rec);
            }
        }
    }

    /** Apply one keypad key to the raw entry string. */
    static String key(String entry, char k) {
        if (entry == null) entry = "";
        // Backspace on an empty entry stays empty.
        if (k == 'B') return entry.isEmpty() ? "" : entry.substring(0, entry.length() - 1);
        if (k == '.') {
            if (entry.indexOf('.') >= 0) return entry;
            // A leading dot becomes "0.".
            return entry.isEmpty() ? "0." : entry + ".";
        }
        // Other keys, such as 'C', 'K' and 'S', leave the entry unchanged here; callers handle
        // them.
        if (k < '0' || k > '9') return entry;
        int dot = entry.indexOf('.');
        if (dot >= 0) {
            // Extra decimals are ignored: "1.25" plus '7' stays "1.25".
            return entry.length() - dot - 1 < MAX_DECIMALS ? entry + k : entry;
        }
        // No leading zeros: "0" plus '5' gives "5", and "0" plus '0' stays "0".
        if (entry.equals("0")) return k == '0' ? "0" : String.valueOf(k);
        return entry.length() < MAX_INT_DIGITS ? entry + k : entry;
    }

    /** A value suitable for storing in a recent entry: no trailing dot. */
    static String cleanEntry(String entry) {
        if (entry != null && entry.endsWith(".")) return entry.substring(0, entry.length() - 1);
        return entry;
    }

    static double value(String entry) {
        if (entry == null || entry.isEmpty()) return 0;
        // Unparseable text counts as 0, which callers treat as no amount.
        try { return Double.parseDouble(entry); } catch (NumberFormatException e) { return 0; }
    }

    /** Grouped rendering of a raw entry (1234 -> 1,234), keeping whatever
     *  decimals are being typed. Plain for the exponent-free sizes reachable
     *  through {@link #key}. */
    static String display(String entry, Locale loc) {
        if (entry == null || entry.isEmpty()) return "0";
        DecimalFormatSymbols syms = DecimalFormatSymbols.getInstance(loc);
        int dot = entry.indexOf('.');
        String whole = dot >= 0 ? entry.substring(0, dot) : entry;
        String frac = dot >= 0 ? entry.substring(dot + 1) : null;
        String grouped;
        try {
            // Nine digits always fit a long. For example, "1234.5" shows as "1,234.5" in an
            // English locale.
            grouped = String.format(loc, "%,d", Long.parseLong(whole.isEmpty() ? "0" : whole));
        } catch (NumberFormatException e) {
            grouped = whole;
        }
        // The fraction is kept as typed, even when empty, so "12." still shows the separator.
        return frac == null ? grouped : grouped + syms.getDecimalSeparator() + frac;
    }

    /** A converted amount for display with grouped thousands: no decimals
     *  from 100 000 up, two from 0.1 up, four below. */
    static String money(double v, Locale loc) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "–";
        if (v == 0) return "0";
        double a = Math.abs(v);
        // For example, 123456.7 gives "123,457", 1234.567 gives "1,234.57" and 0.012345 gives
        // "0.0123".
        String pattern = a >= 100000 ? "%,.0f" : a >= 0.1 ? "%,.2f" : "%,.4f";
        return String.format(loc, pattern, v);
    }

    /** Whole days from {@code ref} to {@code today} (both epoch-day ints). */
    static int ageDays(int ref, int today) { return Math.max(0, today - ref); }

    static boolean isStale(int ref, int today) { return ageDays(ref, today) >= STALE_DAYS; }
}
