/*
 * Runs refreshes end to end under Robolectric. Screens.start serves rates from the tables named by
 * the stubs.ecb and stubs.cbr properties, and those tables are reread on every request. Changing a
 * property or its file before a refresh therefore changes what Rates.update fetches. The tests
 * read the result from the list's visible texts and toasts.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Refresh and the signal, with the rates coming through Rates.update from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * The properties are global to the JVM, so they are cleared to restore the default tables for
     * the next test.
     */
    @After public void tearDown() {
        System.clearProperty("stubs.ecb");
        System.clearProperty("stubs.cbr");
        Screens.reset();
    }

    /**
     * Writes the lines to a temporary file and points stubs.ecb at it, so the next request reads
     * it.
     */
    private static void useEcb(List<String> lines) throws Exception {
        Path f = Files.createTempFile("ecb", ".txt");
        Files.write(f, lines);
        System.setProperty("stubs.ecb", f.toString());
    }

    /**
     * Clicks the view at index 2 of the list's first row, then waits for the update and the redraw
     * it posts.
     */
    private static void refresh(MainActivity a) {
        ((ViewGroup) a.list.getChildAt(0)).getChildAt(2).performClick();
        Screens.settle(a);
    }

    @Test public void refreshShowsNewerRatesAndAFailureKeepsThem() throws Exception {
        MainActivity a = Screens.start();
        List<String> cbr = Files.readAllLines(Path.of("stubs/cbr.txt"));
        // The RUB rate at the reference day must equal the second column of the last row of the
        // Bank of Russia table.
        double rub = Double.parseDouble(cbr.get(cbr.size() - 1).split(" ")[1]);
        assertEquals(rub, Rates.current.per("RUB", Rates.current.ref), 1e-9);
        Screens.find(a.list, "Rates of " + Fmt.dayLabel(Rates.day("2026-12-15")) + " · ECB + Bank of Russia");

        List<String> ecb = new ArrayList<>(Files.readAllLines(Path.of("stubs/ecb.txt")));
        // A row for the following day is appended, so the refresh should move the header to that
        // day and use the new values.
        ecb.add("2026-12-16 2.0 10.0 0.9 50 7.5 11.7 0.95 4.4 23 180 370 137");
        useEcb(ecb);
        refresh(a);
        Screens.find(a.list, "Rates of " + Fmt.dayLabel(Rates.day("2026-12-16")));
        Screens.find(a.list, "1 SEK = " + Fmt.rate(0.2));

        // Both files are missing, so every request throws and the update fails as a whole.
        System.setProperty("stubs.ecb", "stubs/missing.txt");
        System.setProperty("stubs.cbr", "stubs/missing.txt");
        Rates.Data before = Rates.current;
        refresh(a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed: ECB: "));
        // The same Data object is kept, not a copy, and the header still shows the last good day.
        assertTrue(before == Rates.current);
        Screens.find(a.list, "Rates of " + Fmt.dayLabel(Rates.day("2026-12-16")) + " · ECB · update failed");
    }

    @Test public void aRateFarAboveItsYearlyAverageIsAGoodTime() throws Exception {
        // Every calendar day has the same rates until the last day, when NOK jumps from 11 to 14.
        // NOK then lies far above its yearly average, while USD stays flat and gets no mark.
        List<String> ecb = new ArrayList<>(List.of("date USD SEK NOK"));
        for (LocalDate d = LocalDate.parse("2026-01-05"); d.isBefore(LocalDate.parse("2026-12-15")); d = d.plusDays(1))
            ecb.add(d + " 1.10 11.00 11.00");
        ecb.add("2026-12-15 1.10 11.00 14.00");
        useEcb(ecb);
        MainActivity a = Screens.start();
        String list = Screens.text(a.list);
        assertTrue(list, list.contains("NOK\n★ good time\n"));
        assertFalse(list, list.contains("USD\n★ good time\n"));
    }
}
