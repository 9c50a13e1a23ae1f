package app.currencies;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Chart data (one fill-forward matrix) + the entire loading/update sequence.
 *  Network sequence: ECB JSON (all currencies against EUR) → Bank of Russia XML
 *  (RUB only); the data is stored as one file and delivered to the screen through
 *  the cached {@link #current} object. */
final class Rates {

    /** Currencies that appear first in the list, in this order. */
    static final String[] MAIN = {"EUR", "USD", "SEK", "RUB", "GBP"};
    /** "What to choose next": Turkish lira and the Nordic neighbours. */
    static final String[] NEXT = {"TRY", "DKK", "NOK"};
    /** Currency taken from the Bank of Russia when the ECB has no quote for it. */
    static final String BACKUP_CODE = "RUB";

    static final String FILE = "rates.txt";

    /** Frankfurter (ECB data, API without a key). */
    static final String ECB_BASE = "https://api.frankfurter.dev/v1/";
    /** Bank of Russia: RUB per 1 EUR (quotes come in their own units, nominal is taken
     *  from the Nominal field); %s are the dates in DD/MM/YYYY format. */
    static final String CBR_URL = "https://www.cbr.ru/scripts/XML_dynamic.asp"
            + "?date_req1=%s&date_req2=%s&VAL_NM_RQ=R01239";

    /** How many days back from today the data is kept. */
    static final int KEEP_DAYS = 1865;

    /**
     * Four hours in milliseconds: 4 × 3600 × 1000 = 14,400,000.
     */
    private static final long FRESH_MS = 4 * 3600 * 1000L;

    /** In-memory cache of the latest data for the screen; volatile as it is written
     *  and read on different threads. */
    static volatile Data current;

    private Rates() {}

    // ─────────────────────────────── calculations ───────────────────────────────

    /** Deviation of now relative to the annual average, in fractions; NaN — no or too little data. */
    static double deviation(Data d, String from, String to) {
        // Both values are taken on ref, the newest marker-currency day, not on today, so a weekend
        // reads the last bank day.
        double cur = d.rate(from, to, d.ref);
        double ann = d.avg(from, to, d.ref, 365);
        // Example: a current 1.10 against an annual mean of 1.00 gives 0.10, i.e. +10 %.
        return (Double.isNaN(cur) || Double.isNaN(ann) || ann == 0) ? Double.NaN : cur / ann - 1;
    }

    /** Signal level: ±1 = [limit; double] of the limit, ±2 = above the double. */
    static int level(double dev, int limitPct) {
        if (Double.isNaN(dev)) return 0;
        double lim = limitPct / 100.0;
        // The doubled bounds must be checked before the single ones. With limitPct 5: 0.07 → 1,
        // 0.12 → 2, −0.05 → −1, 0.03 → 0.
        if (dev >= 2 * lim) return 2;
        if (dev >= lim) return 1;
        if (dev <= -2 * lim) return -2;
        if (dev <= -lim) return -1;
        return 0;
    }

    // ─────────────────────────────── parsing ───────────────────────────────

    /** Date → day number (epoch days) — the single internal date format. */
    static int day(String iso) { return (int) LocalDate.parse(iso).toEpochDay(); }
    static String iso(int day) { return LocalDate.ofEpochDay(day).toString(); }

    /** ECB JSON → {day: {code: per-1-EUR}}; accepts both single-date and range formats. */
    static TreeMap<Integer, Map<String, Double>> parseEcb(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject rates = root.getJSONObject("rates");
        TreeMap<Integer, Map<String, Double>> out = new TreeMap<>();
        // If there is an object under the first key, this is the range format
        // (date → {code: value}); otherwise this is a single-date response.
        Iterator<String> it = rates.keys();
        // An empty "rates" object yields an empty map, which update treats the same as no ECB
        // data.
        if (!it.hasNext()) return out;
        String first = it.next();
        // In the single-date format the values are numbers, so optJSONObject returns null and the
        // day comes from the top-level "date" field.
        if (rates.optJSONObject(first) == null) {
            out.put(day(root.getString("date")), codes(rates));
        } else {
            it = rates.keys();
            while (it.hasNext()) {
                String date = it.next();
                out.put(day(date), codes(rates.getJSONObject(date)));
            }
        }
        return out;
    }

    private static Map<String, Double> codes(JSONObject o) throws JSONException {
        Map<String, Double> m = new LinkedHashMap<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String code = it.next();
            double v = o.getDouble(code);
            // Only three-letter codes with positive values are kept; a non-numeric value makes
            // getDouble throw and fails the whole parse.
            if (code.length() == 3 && v > 0) m.put(code, v);
        }
        return m;
    }

    /** Bank of Russia XML → {day: RUB per 1 EUR}; quotes are converted to the “one
     * unit” shape via the Nominal field (“100 JPY = N” → 1 JPY = N/100). */
    private static final Pattern CBR_RECORD = Pattern.compile(
            "<Record\\s+Date=\"(\\d\\d)\\.(\\d\\d)\\.(\\d{4})\"[^>]*>\\s*<Nominal>(\\d+)</Nominal>"
                    + "\\s*<Value>([\\d.,]+)</Value>");

    static TreeMap<Integer, Double> parseCbr(String xml) {
        TreeMap<Integer, Double> out = new TreeMap<>();
        Matcher m = CBR_RECORD.matcher(xml);
        while (m.find()) {
            try {
                // A record with an impossible date or an unparsable number throws and is skipped;
                // the remaining records are still read.
                int d = (int) LocalDate.of(Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1))).toEpochDay();
                double nominal = Double.parseDouble(m.group(4));
                // The decimal comma is turned into a point before parsing.
                double v = Double.parseDouble(m.group(5).replace(',', '.'));
                // Example: nominal 100 and value 45,5 give 0.455 per unit; non-positive records
                // are dropped.
                if (nominal > 0 && v > 0) out.put(d, v / nominal);
            } catch (RuntimeException ignored) {}
        }
        return out;
    }

    // ─────────────────────────────── building the matrix ───────────────────────────────

    /** fill-forward matrix: a day without a value (including weekends) = the last
     *  known one; before the first known value = NaN. */
    static final class Data {
        final int start;   // the oldest day we store
        final int end;     // the newest day we store
        final Map<String, double[]> raw;   // code → values (NaN — gaps)
        final String ecbDate;   // which day the ECB provided (YYYY-MM-DD), diagnostics
        final String cbrDate;   // which day the Bank of Russia provided
        final long savedAt;     // when refreshed (from the file — this instant if just updated)
        /** Fill-forward rows per code, units per 1 EUR; the EUR row is always 1.0. */
        final Map<String, double[]> fill = new LinkedHashMap<>();
        final int ref;     // the newest day with a quote of the marker currency — the “current date”

        Data(int start, int end, Map<String, double[]> raw, String ecbDate, String cbrDate,
             long savedAt) {
            this.start = start;
            this.end = end;
            this.raw = raw;
            this.ecbDate = ecbDate;
            this.cbrDate = cbrDate;
            this.savedAt = savedAt;
            // Every raw array must hold exactly n = end − start + 1 values, one per day, because
            // per and isBankDay index by day − start.
            int n = end - start + 1;
            double[] one = new double[n];
            Arrays.fill(one, 1.0);
            fill.put("EUR", one);
            for (Map.Entry<String, double[]> e : raw.entrySet()) {
                // EUR is the base, so any stored EUR row is ignored in favour of the constant 1.0
                // row above.
                if (e.getKey().equals("EUR")) continue;
                double[] f = e.getValue().clone();
                double last = Double.NaN;
                // Example: [NaN, 2, NaN, NaN, 3] becomes [NaN, 2, 2, 2, 3]; leading gaps stay NaN
                // because last starts as NaN.
                for (int i = 0; i < f.length; i++) {
                    if (Double.isNaN(f[i])) f[i] = last;
                    else last = f[i];
                }
                fill.put(e.getKey(), f);
            }
            // The current date = the newest date with a USD quote; without USD the
            // first other non-EUR currency is the marker.
            double[] marker = raw.get("USD");
            if (marker == null) {
                // raw keeps insertion order, and merge inserts codes alphabetically, so the
                // fallback marker is the alphabetically first non-EUR code.
                for (Map.Entry<String, double[]> e : raw.entrySet())
                    if (!e.getKey().equals("EUR")) { marker = e.getValue(); break; }
            }
            int r = end;
            // Walks back over trailing gaps but stops at start even if that day is also a gap;
            // with no marker at all ref stays at end.
            if (marker != null) while (r > start && Double.isNaN(marker[r - start])) r--;
            this.ref = r;
        }

        boolean has(String code) { return fill.containsKey(code); }

        /** Units of the code per 1 EUR on the date (fill-forward; dates past the end
         *  are read as the end); NaN before the start. */
        double per(String code, int day) {
            double[] a = fill.get(code);
            if (a == null) return Double.NaN;
            // Days past end clamp to end, so any future day reads the newest filled value.
            int i = (day > end ? end : day) - start;
            return i >= 0 ? a[i] : Double.NaN;
        }

        /** Cross-rate: how much to is one unit of from; NaN — a gap. */
        double rate(String from, String to, int day) {
            double f = per(from, day), t = per(to, day);
            // Example: 1.08 USD and 11.5 SEK per EUR give 1 USD = 11.5 / 1.08 ≈ 10.65 SEK.
            return (Double.isNaN(f) || Double.isNaN(t) || f == 0) ? Double.NaN : t / f;
        }

        /** A bank day is a stored day with a USD quote; without USD only the
         *  reference day counts. */
        boolean isBankDay(int day) {
            if (day < start || day > end) return false;
            // Reads raw, not fill, so weekends and other gaps are not bank days even though fill
            // has values for them.
            double[] usd = raw.get("USD");
            if (usd == null) return day == ref;
            return !Double.isNaN(usd[day - start]);
        }

        /** The last bank day before day, or Integer.MIN_VALUE when there is none. */
        int prevBankDay(int day) {
            // Starts strictly before day and never above end, so a day far in the future searches
            // downward from end.
            for (int d = Math.min(day, end + 1) - 1; d >= start; d--)
                if (isBankDay(d)) return d;
            return Integer.MIN_VALUE;
        }

        /** Mean rate over the days end−days+1..end, skipping gaps; fewer than half
         *  the days with data = NaN. */
        double avg(String from, String to, int end, int days) {
            // The end parameter hides the field of the same name.
            double sum = 0; int n = 0;
            for (int d = end - days + 1; d <= end; d++) {
                double r = rate(from, to, d);
                // Because rows are fill-forwarded, the only gaps here are days before the first
                // known quote or before start.
                if (!Double.isNaN(r)) { sum += r; n++; }
            }
            // With days = 365 at least 182 valid days are needed; the max stops days = 1 from
            // accepting zero values.
            return n < Math.max(1, days / 2) ? Double.NaN : sum / n;
        }

        /** Codes in display order: MAIN (without the excluded one) → extras; the rest in alphabetical order. */
        List<String> ordered(String exclude) {
            List<String> out = new ArrayList<>();
            // MAIN and NEXT share no codes, so nothing is added twice; codes without data are
            // skipped.
            for (String c : MAIN) if (has(c) && !c.equals(exclude)) out.add(c);
            for (String c : NEXT) if (has(c) && !c.equals(exclude)) out.add(c);
            List<String> rest = new ArrayList<>();
            for (String c : fill.keySet())
                if (!out.contains(c) && !c.equals(exclude)) rest.add(c);
            Collections.sort(rest);
            out.addAll(rest);
            return out;
        }

        /** The data is “up to today” and no older than four hours. */
        boolean isFresh(long now, int today) {
            // Both conditions must hold: data reaching today but saved five hours ago is stale,
            // and so is data saved a minute ago that ends yesterday.
            return end >= today && now - savedAt < FRESH_MS;
        }
    }

    // ─────────────────────────────── persistence ───────────────────────────────

    /** CUR1: the header line "CUR1\tstart\tend\tsavedAt\tecbDate\tcbrDate", then one
     *  line per currency: "CODE\tvalue,value,…" (empty cell = gap). */
    static String serialize(Data d) {
        // The capacity is only an estimate of about nine characters per cell plus the header; the
        // builder grows if it is exceeded.
        StringBuilder sb = new StringBuilder(d.raw.size() * (d.end - d.start + 1) * 9 + 200);
        sb.append("CUR1\t").append(d.start).append('\t').append(d.end).append('\t')
                .append(d.savedAt).append('\t').append(d.ecbDate).append('\t')
                .append(d.cbrDate).append('\n');
        for (Map.Entry<String, double[]> e : d.raw.entrySet()) {
            sb.append(e.getKey()).append('\t');
            double[] a = e.getValue();
            for (int i = 0; i < a.length; i++) {
                if (i > 0) sb.append(',');
                // Locale.US keeps a decimal point, since a locale comma would collide with the
                // cell separator. %.7g keeps seven significant digits, e.g. 11.52345678 →
                // 11.52346; very small or large values come out in exponent form, which
                // parseDouble reads back.
                if (!Double.isNaN(a[i])) sb.append(String.format(Locale.US, "%.7g", a[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    static Data parse(String text) {
        try {
            String[] lines = text.split("\n");
            // The −1 limit keeps trailing empty fields, so an empty ecbDate or cbrDate still
            // yields six header fields.
            String[] h = lines[0].split("\t", -1);
            if (h.length < 6 || !h[0].equals("CUR1")) return null;
            int start = Integer.parseInt(h[1]), end = Integer.parseInt(h[2]);
            int n = end - start + 1;
            Map<String, double[]> raw = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].isEmpty()) continue;
                int tab = lines[i].indexOf('\t');
                // A line without a tab gives indexOf −1, substring throws, and the whole cache is
                // rejected.
                String code = lines[i].substring(0, tab);
                // −1 keeps trailing empty cells, so a row ending in gaps still has n cells:
                // "1.0,," gives three.
                String[] cells = lines[i].substring(tab + 1).split(",", -1);
                if (cells.length != n) return null;   // mismatched length — treat the cache as a miss
                double[] arr = new double[n];
                for (int j = 0; j < n; j++) {
                    arr[j] = cells[j].isEmpty() ? Double.NaN : Double.parseDouble(cells[j]);
                }
                raw.put(code, arr);
            }
            // The header order is savedAt, ecbDate, cbrDate, while the constructor takes ecbDate,
            // cbrDate, savedAt.
            return new Data(start, end, raw, h[4], h[5], Long.parseLong(h[3]));
        } catch (RuntimeException e) {
            return null;   // a broken cache = no cache
        }
    }

    static Data load(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return null;
        try {
            return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static void save(Context ctx, Data d) throws IOException {
        File f = new File(ctx.getFilesDir(), FILE);
        // Writing to a separate file first means a failed write leaves the previous rates file
        // untouched.
        File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
        Files.write(tmp.toPath(), serialize(d).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ─────────────────────────────── the load sequence ───────────────────────────────

    /** Updates the file and {@link #current}; blocking — call it off the main thread.
     *  Returns a brief error text, "No new rates" when nothing was fetched, or an
     *  empty string on success. A source failure keeps the existing data. */
    static String update(Context ctx, boolean full) {
        // The in-memory data is preferred; the file is read only when nothing is cached yet.
        Data old = current != null ? current : load(ctx);
        int today = (int) LocalDate.now().toEpochDay();
        // Example: with today 20000 and KEEP_DAYS 1865 the window starts at 18135; an incremental
        // run with old.ref 19995 fetches from 19985, never earlier than the window start.
        int winStart = today - KEEP_DAYS;
        // incremental: re-fetch from 10 days before the last known day
        int fetchFrom = (full || old == null)
                ? winStart : Math.max(winStart, old.ref - 10);

        String warn = "";
        TreeMap<Integer, Map<String, Double>> ecb = null;
        try {
            ecb = parseEcb(Net.get(ECB_BASE + iso(fetchFrom) + "..?base=EUR"));
        } catch (Exception e) {
            // Any failure, including a JSON error, only records a warning; ecb stays null and the
            // old data is reused.
            warn = "ECB: " + e.getMessage();
        }

        // the Bank of Russia is asked when the ECB has no rouble quote, or, without
        // ECB data, when the rouble is already stored
        boolean needCbr = ecb != null && !ecb.isEmpty()
                ? !ecb.lastEntry().getValue().containsKey(BACKUP_CODE)
                : old != null && old.raw.containsKey(BACKUP_CODE);
        TreeMap<Integer, Double> cbr = null;
        // The needCbr test above reads as (ecb != null && !ecb.isEmpty()) ? … : …, because ?:
        // binds looser than &&.
        if (needCbr) {
            try {
                cbr = parseCbr(Net.get(String.format(Locale.US, CBR_URL,
                        dmy(fetchFrom), dmy(today))));
                // An empty answer counts as no answer, so merge keeps the stored rouble instead of
                // overwriting it.
                if (cbr.isEmpty()) cbr = null;
            } catch (Exception e) {
                warn += (warn.isEmpty() ? "" : "; ") + "Bank of Russia: " + e.getMessage();
            }
        }

        // When neither source delivered anything, neither the file nor current is touched.
        if ((ecb == null || ecb.isEmpty()) && cbr == null)
            return warn.isEmpty() ? "No new rates" : warn;
        // savedAt is the wall-clock time now, which isFresh later compares against.
        Data d = merge(old, ecb, cbr, today, fetchFrom, System.currentTimeMillis());
        try {
            save(ctx, d);
        } catch (IOException e) {
            warn += (warn.isEmpty() ? "" : "; ") + "could not save";
        }
        // current is set even when saving failed, so the new data is still shown while the process
        // lives.
        current = d;
        return warn;
    }

    /** ECB window + the Bank of Russia rouble (either may be null) + the old data →
     *  a fresh Data covering the last KEEP_DAYS days up to today. Old values are kept
     *  before fetchFrom for refreshed codes and wholesale for codes not refreshed. */
    static Data merge(Data old, TreeMap<Integer, Map<String, Double>> ecb,
                      TreeMap<Integer, Double> cbr, int today, int fetchFrom, long savedAt) {
        int winStart = today - KEEP_DAYS;
        int winEnd = today;
        // codes of the newest ECB day
        Set<String> ecbCodes = new HashSet<>();
        // Only the newest ECB day decides the code set; a code missing on that day is dropped
        // together with its history.
        if (ecb != null && !ecb.isEmpty()) ecbCodes.addAll(ecb.lastEntry().getValue().keySet());
        boolean ecbOk = !ecbCodes.isEmpty();
        boolean cbrOk = cbr != null;
        // codes to keep: the newest ECB set, or else the old ones; plus the rouble
        // when the Bank of Russia answered or it is stored already (a failed source keeps it)
        Set<String> codes = new HashSet<>();
        if (ecbOk) codes.addAll(ecbCodes);
        else if (old != null) codes.addAll(old.raw.keySet());
        if (cbrOk || (old != null && old.raw.containsKey(BACKUP_CODE))) codes.add(BACKUP_CODE);
        // EUR is removed because Data builds its constant row itself.
        codes.remove("EUR");

        Map<String, double[]> raw = new LinkedHashMap<>();
        List<String> ordered = new ArrayList<>(codes);
        // Alphabetical insertion also fixes the row order in the file and the fallback marker in
        // Data.
        Collections.sort(ordered);   // the display order is determined by MAIN at display time
        for (String code : ordered) {
            int n = winEnd - winStart + 1;
            double[] arr = new double[n];
            Arrays.fill(arr, Double.NaN);
            // the data source for this code in this update
            boolean codeOk = code.equals(BACKUP_CODE) ? cbrOk : ecbOk;
            // old values — up to fetchFrom−1 of a re-fetched code (the rest comes from
            // the fetch), or up to the old end of a skipped one
            if (old != null && old.raw.containsKey(code)) {
                double[] o = old.raw.get(code);
                // A refreshed code keeps old values only before fetchFrom, so days the new fetch
                // lacks stay gaps; a code whose source failed keeps everything up to old.end.
                // Example: fetchFrom 19985 keeps old days up to 19984.
                int oldUpTo = codeOk ? fetchFrom - 1 : old.end;
                // Old days before winStart fall out as the window slides forward.
                for (int d = Math.max(winStart, old.start);
                     d <= Math.min(oldUpTo, Math.min(old.end, winEnd)); d++)
                    arr[d - winStart] = o[d - old.start];
            }
            // Without a Bank of Russia answer, a rouble present in the ECB set falls through to
            // the ECB branch below.
            if (code.equals(BACKUP_CODE) && cbrOk) {
                // the Bank of Russia rouble: all its days within the window
                for (Map.Entry<Integer, Double> e : cbr.entrySet())
                    if (e.getKey() >= winStart && e.getKey() <= winEnd)
                        arr[e.getKey() - winStart] = e.getValue();
            } else if (ecbOk) {
                // a re-fetched ECB code from fetchFrom: the ECB's every date
                for (Map.Entry<Integer, Map<String, Double>> e : ecb.entrySet()) {
                    Double v = e.getValue().get(code);
                    // Dates outside the window are ignored, so an ECB range longer than KEEP_DAYS
                    // cannot overrun the array.
                    if (v != null && e.getKey() >= winStart && e.getKey() <= winEnd)
                        arr[e.getKey() - winStart] = v;
                }
            }
            raw.put(code, arr);
        }

        // A source that delivered nothing keeps its previous date; with no old data the date is
        // empty.
        String ecbDate = old == null ? "" : old.ecbDate;
        String cbrDate = old == null ? "" : old.cbrDate;
        if (ecb != null && !ecb.isEmpty()) ecbDate = iso(ecb.lastKey());
        if (cbr != null && !cbr.isEmpty()) cbrDate = iso(cbr.lastKey());
        return new Data(winStart, winEnd, raw, ecbDate, cbrDate, savedAt);
    }

    /** Day number → DD/MM/YYYY for the Bank of Russia URL. */
    private static String dmy(int day) {
        // Example: day 0 gives "01/01/1970"; Locale.US keeps ASCII digits.
        return String.format(Locale.US, "%02d/%02d/%04d",
                LocalDate.ofEpochDay(day).getDayOfMonth(),
                LocalDate.ofEpochDay(day).getMonthValue(),
                LocalDate.ofEpochDay(day).getYear());
    }
}
