/*
 * Tests Rates in two groups run by Enclosed. Logic checks parsing, gap filling, serialising and
 * merging on small hand-built Data, with days as plain ints. Update runs Rates.update under
 * Robolectric with Net.fake answering every request, showing that a failed or empty fetch leaves
 * Rates.current untouched.
 */
package app.currencies;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(Enclosed.class)
public class RatesTest {
    /**
     * N marks a day without a rate in the arrays below; E is the tolerance for every double
     * comparison.
     */
    static final double N = Double.NaN, E = 1e-9;
    /**
     * F lies ten days before T, so merge tests can place old data on both sides of F.
     */
    static final int T = 20000, F = 19990;   // today, fetchFrom

    /**
     * Takes alternating code and array pairs in insertion order. The end comes from the first
     * array's length, so start 100 with five values gives end 104, and every array must have that
     * length.
     */
    static Rates.Data data(int start, Object... kv) {
        Map<String, double[]> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (double[]) kv[i + 1]);
        return new Rates.Data(start, start + ((double[]) kv[1]).length - 1, m, "e", "c", 7);
    }
    /**
     * Indexes by offset from start, so day must lie between start and end.
     */
    static double at(Rates.Data d, String c, int day) { return d.raw.get(c)[day - d.start]; }
    /**
     * A one-day, one-code answer in the day-keyed TreeMap shape that merge takes; the copy into a
     * TreeMap lets mergeWindow add more days.
     */
    static TreeMap<Integer, Map<String, Double>> ecb(int day, String code, double v) {
        return new TreeMap<>(Map.of(day, Map.of(code, v)));
    }

    public static class Logic {
        @Test public void parseEcb() throws Exception {
            var r = Rates.parseEcb("{\"rates\":{\"2024-01-02\":{\"USD\":1.1},\"2024-01-03\":{\"USD\":1.2,\"SEK\":11.5}}}");
            assertEquals(2, r.size());
            assertEquals(11.5, r.get(Rates.day("2024-01-03")).get("SEK"), E);
            // The single-day form, with a top-level date, parses to the same day-to-code-to-rate
            // map as the range form.
            r = Rates.parseEcb("{\"date\":\"2024-01-02\",\"rates\":{\"USD\":1.1}}");
            assertEquals(Map.of(Rates.day("2024-01-02"), Map.of("USD", 1.1)), r);
            assertTrue(Rates.parseEcb("{\"rates\":{}}").isEmpty());
        }

        @Test public void parseCbrNominalCommaAndBrokenRecord() {
            String rec = "<Record Date=\"%s\" Id=\"R01239\"><Nominal>%s</Nominal><Value>%s</Value></Record>";
            // The value is divided by the nominal, so 45,5 per 100 gives 0.455. The impossible
            // 31.02 record is skipped, leaving two days.
            var r = Rates.parseCbr(String.format(rec, "01.02.2024", "100", "45,5")
                    + String.format(rec, "31.02.2024", "1", "99,0")
                    + String.format(rec, "02.02.2024", "1", "98,25"));
            assertEquals(2, r.size());
            assertEquals(0.455, r.get(Rates.day("2024-02-01")), E);
            assertEquals(98.25, r.get(Rates.day("2024-02-02")), E);
        }

        @Test public void dataFillRefPrevBankDayAvg() {
            Rates.Data d = data(100, "SEK", new double[]{N, 2, N, N, 3},
                    "USD", new double[]{1, N, 2, N, N});
            // Before a code's first known value its rate stays NaN; from then on, gaps take the
            // last known value, so day 103 gives 2.
            assertTrue(Double.isNaN(d.per("SEK", 100)));
            assertEquals(2, d.per("SEK", 103), E);
            // EUR is the base and gives 1 on any day.
            assertEquals(1, d.per("EUR", 101), E);
            assertEquals(102, d.ref);
            // The latest bank day strictly before the argument: 100 before 102, 102 for any later
            // day, and Integer.MIN_VALUE when none lies before.
            assertEquals(100, d.prevBankDay(102));
            assertEquals(102, d.prevBankDay(999));
            assertEquals(Integer.MIN_VALUE, d.prevBankDay(100));
            // A 2-day window ending on 104 averages days 103 and 104, (2 + 3) / 2 = 2.5. A 10-day
            // window reaches before start and gives NaN.
            assertEquals(2.5, d.avg("EUR", "SEK", 104, 2), E);
            assertTrue(Double.isNaN(d.avg("EUR", "SEK", 104, 10)));
        }

        @Test public void levelBounds() {
            // With 5 passed, 0.05 reaches level 1 and 0.10 level 2, negative changes mirror these,
            // and NaN gives 0.
            assertEquals(1, Rates.level(0.05, 5));
            assertEquals(2, Rates.level(0.10, 5));
            assertEquals(-1, Rates.level(-0.05, 5));
            assertEquals(-2, Rates.level(-0.10, 5));
            assertEquals(0, Rates.level(N, 5));
        }

        @Test public void serializeRoundTrip() {
            Rates.Data d = data(100, "SEK", new double[]{N, 11.25, N}, "USD", new double[]{1.1, N, N});
            Rates.Data p = Rates.parse(Rates.serialize(d));
            assertEquals(100, p.start);
            assertEquals(102, p.end);
            assertEquals(7, p.savedAt);
            assertEquals("e", p.ecbDate);
            assertEquals("c", p.cbrDate);
            for (String c : d.raw.keySet()) assertArrayEquals(d.raw.get(c), p.raw.get(c), E);
            // Four values for the three-day span 100..102 make parse reject the text with null.
            assertNull(Rates.parse("CUR1\t100\t102\t7\te\tc\nUSD\t1,2,3,4\n"));
        }

        @Test public void mergeKeepsOldBeforeFetchFrom() {
            // Old data spans F-2 to F+1. Values before F survive, old values from F on are
            // dropped, and days the new answer lacks become NaN.
            Rates.Data m = Rates.merge(data(F - 2, "USD", new double[]{1, 2, 3, 4}),
                    ecb(F + 1, "USD", 9), null, T, F, 0);
            assertEquals(2, at(m, "USD", F - 1), E);
            assertTrue(Double.isNaN(at(m, "USD", F)));
            assertEquals(9, at(m, "USD", F + 1), E);
        }

        @Test public void mergeKeepsCodesOfFailedEcb() {
            // A null ECB answer keeps the old USD values. RUB is still replaced from the Bank of
            // Russia answer, so F, which that answer lacks, becomes NaN.
            Rates.Data m = Rates.merge(data(F, "RUB", new double[]{80, 81}, "USD", new double[]{1, 2}),
                    null, new TreeMap<>(Map.of(F + 1, 90.0)), T, F, 0);
            assertEquals(2, at(m, "USD", F + 1), E);
            assertTrue(Double.isNaN(at(m, "RUB", F)));
            assertEquals(90, at(m, "RUB", F + 1), E);
        }

        @Test public void mergeKeepsRubOfFailedCbr() {
            Rates.Data m = Rates.merge(data(F, "RUB", new double[]{80, 81}, "USD", new double[]{1, 2}),
                    ecb(F + 1, "USD", 3), null, T, F, 0);
            assertEquals(81, at(m, "RUB", F + 1), E);
        }

        @Test public void mergeWindow() {
            // The merged span is clamped to [T - KEEP_DAYS, T]: the ECB entries at w - 1 and T + 1
            // fall outside it, and the old value at w survives.
            int w = T - Rates.KEEP_DAYS;
            var e = ecb(T, "USD", 5);
            e.put(T + 1, Map.of("USD", 6.0));
            e.put(w - 1, Map.of("USD", 7.0));
            Rates.Data m = Rates.merge(data(w - 1, "USD", new double[]{1, 2}), e, null, T, T, 0);
            assertEquals(w, m.start);
            assertEquals(T, m.end);
            assertEquals(2, at(m, "USD", w), E);
            assertEquals(5, at(m, "USD", T), E);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Update {
        Context ctx = RuntimeEnvironment.getApplication();

        @After public void reset() { Net.fake = null; Rates.current = null; }

        @Test public void bothSourcesDownKeepCurrent() {
            Rates.Data old = data(T - 1, "RUB", new double[]{80}, "USD", new double[]{1});
            Rates.current = old;
            // Every request throws, so the result joins both source errors with "; " and nothing
            // is saved.
            Net.fake = url -> { throw new java.io.IOException("down"); };
            assertEquals("ECB: down; Bank of Russia: down", Rates.update(ctx, false));
            assertSame(old, Rates.current);
            assertFalse(new File(ctx.getFilesDir(), Rates.FILE).exists());
        }

        @Test public void emptyAnswersAreNoNewRates() {
            Rates.Data old = data(T - 1, "RUB", new double[]{80});
            Rates.current = old;
            // Every source answers this JSON with no rates, which counts as no new rates rather
            // than a failure.
            Net.fake = url -> "{\"rates\":{}}";
            assertEquals("No new rates", Rates.update(ctx, false));
            assertSame(old, Rates.current);
        }
    }
}
