/*
 * Robolectric tests of the pair detail over rate data built in code. launch sets Rates.current to
 * n days ending today with fixed values, then starts the activity through Screens. Each test opens
 * USD against the SEK base and checks the conversion text, the signal sentence or the no-chart
 * message.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pair detail, opened from the list. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

    /** Fresh data of n days up to today: SEK flat at 11, USD at 1.1 but usdLast on the last day. */
    private static MainActivity launch(int n, double usdLast) {
        int today = (int) LocalDate.now().toEpochDay();
        double[] usd = new double[n], sek = new double[n];
        Arrays.fill(usd, 1.1);
        Arrays.fill(sek, 11.0);
        // Only the last day differs, so the reference rate stands apart from the flat days before
        // it.
        usd[n - 1] = usdLast;
        Map<String, double[]> raw = new LinkedHashMap<>();
        raw.put("SEK", sek);
        raw.put("USD", usd);
        // The first day is today - n + 1, so the n days end exactly on today.
        Rates.current = new Rates.Data(today - n + 1, today, raw, "", "", System.currentTimeMillis());
        return Screens.start();
    }

    @After public void tearDown() { Screens.reset(); }

    @Test public void rowOpensDetailAndBackCloses() {
        MainActivity a = launch(400, 1.1);
        assertEquals(View.GONE, a.detail.getVisibility());
        ((View) Screens.find(a.list, "🇺🇸 USD").getParent().getParent()).performClick();
        assertEquals(View.VISIBLE, a.detail.getVisibility());
        // SEK at 11 and USD at 1.1 give 0.1 USD per SEK, so 100 SEK shows as 10 USD in money's
        // format.
        Screens.find(a.detail, "100 SEK = " + Fmt.money(100 * (1.1 / 11.0)) + " USD");
        a.onBackPressed();
        assertEquals(View.GONE, a.detail.getVisibility());
    }

    @Test public void signalFollowsLevel() {
        MainActivity a = launch(400, 1.1 * 1.2);   // 20 % above a flat year, limit 5 %
        a.openPair("USD");
        double dev = Rates.deviation(Rates.current, "SEK", "USD");
        assertEquals(2, Rates.level(dev, 5));
        Screens.find(a.detail, a.getString(R.string.sig_good2, Fmt.change(dev)));
    }

    @Test public void shortRangeHasNoChart() {
        // With one day, every range holds a single point, one short of the two that a line needs.
        MainActivity a = launch(1, 1.1);   // a single day: no line to draw
        a.openPair("USD");
        Screens.find(a.detail, a.getString(R.string.range_1w)).performClick();
        Screens.find(a.detail, a.getString(R.string.chart_nodata));
    }
}
