/*
 * Robolectric tests that drive MainActivity through Screens. Each test starts the activity, clicks
 * or types on its views, and checks the text shown and the values Store keeps; tearDown resets
 * Screens after every test. Expected amounts are computed with the app's own formatters from the
 * last row of the rate file under stubs. The tests therefore follow that file rather than fixed
 * numbers.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the list, the pair choice, settings, travel and back, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After public void tearDown() { Screens.reset(); }

    /** Units per EUR on the last day of the stand-in's table. */
    private static double lastEcb(String code) throws Exception {
        // The fourth line holds the space-separated codes, and the last line holds the newest
        // rates in the same column order. An unknown code gives index -1 and throws.
        List<String> lines = Files.readAllLines(Paths.get("stubs/ecb.txt"));
        List<String> codes = Arrays.asList(lines.get(3).split(" "));
        return Double.parseDouble(lines.get(lines.size() - 1).split(" ")[codes.indexOf(code)]);
    }

    /**
     * The first child of a screen is its title bar; i picks a button in it by position.
     */
    private static View headButton(ViewGroup screen, int i) {
        return ((ViewGroup) screen.getChildAt(0)).getChildAt(i);
    }

    @Test public void startShowsTheStandInRates() throws Exception {
        MainActivity a = Screens.start();
        // Rates are units per EUR, so 100 SEK in USD is 100 × USD ÷ SEK.
        String usd = Fmt.money(100 * lastEcb("USD") / lastEcb("SEK"));
        String list = Screens.text(a.list);
        assertTrue(list, list.contains("🇺🇸 USD\nUS Dollar\n" + usd + "\n"));
        Screens.find(a.list, "Rates of " + Fmt.dayLabel(Rates.day("2026-12-15")) + " · ECB");
    }

    @Test public void typingAnAmountConvertsAndIsKept() throws Exception {
        MainActivity a = Screens.start();
        EditText field = (EditText) Screens.find(a.list, "100");
        // FixedCursorEditText moves the caret to the end, so the start reads 3 for "100", while
        // selectAll stays at 0.
        field.setSelection(1);
        assertEquals(3, field.getSelectionStart());
        field.selectAll();
        assertEquals(0, field.getSelectionStart());
        field.setText("10");
        String eur = Fmt.money(10 / lastEcb("SEK"));
        Screens.find(a.list, "10 SEK = " + eur + " EUR");
        assertTrue(Screens.text(a.list).contains("Euro\n" + eur + "\n"));
        // A fresh start reads the amount back from Store, so 10 survives a restart.
        assertEquals("10", Screens.find(Screens.start().list, "10").getText().toString());
        ((EditText) Screens.find(a.list, "10")).setText("abc");
        // An amount that is no number shows a dash for each rate. The two newlines before the
        // rates note show that the result line is left empty.
        assertTrue(Screens.text(a.list).contains("Euro\n–\n"));
        assertTrue(Screens.text(a.list).contains("\n\nRates of "));
    }

    @Test public void pickingTheOtherSideSwapsAndSwapSwaps() {
        MainActivity a = Screens.start();
        Screens.find(a.list, "🇸🇪 SEK ▾").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        // Picks EUR, which is already on the other side, so the pair swaps instead of showing EUR
        // twice.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().contains(" EUR ")) shadowOf(d).clickOnItem(i);
        assertEquals("EUR", Store.from(a));
        assertEquals("SEK", Store.to(a));
        Screens.find(a.list, "100 EUR = ");
        ((ViewGroup) Screens.find(a.list, "🇪🇺 EUR ▾").getParent()).getChildAt(2).performClick();
        // The third child of the from chip's row, clicked above, is the swap button, so SEK is
        // back on the from side.
        assertEquals("SEK", Store.from(a));
        Screens.find(a.list, "100 SEK = ");
    }

    @Test public void settingsStoreTheLimitAndTheStartScreen() {
        MainActivity a = Screens.start();
        headButton(a.list, 3).performClick();
        assertEquals(View.VISIBLE, a.settings.getVisibility());
        Screens.find(a.settings, "2 %").performClick();
        assertEquals(2, Store.limit(a));
        // For every code the list shows, the good-time mark must appear exactly when level reaches
        // 2 at the 2 % limit.
        for (String code : Rates.current.ordered("SEK")) {
            boolean good = Rates.level(Rates.deviation(Rates.current, "SEK", code), 2) >= 2;
            assertEquals(code, good, Screens.text(a.list).contains(code + "\n★ good time"));
        }
        Screens.find(a.settings, "Travel").performClick();
        assertTrue(Store.startOnTravel(a));
        assertEquals(View.VISIBLE, Screens.start().travel.getVisibility());
    }

    @Test public void travelKeypadRecentsAndRestart() throws Exception {
        MainActivity a = Screens.start();
        headButton(a.list, 1).performClick();
        // Keys 1 and 2, then the check key, enter 12 EUR. The travel screen shows it in SEK as 12
        // times the SEK rate per EUR.
        for (String k : new String[]{"1", "2", "✓"}) Screens.find(a.travel, k).performClick();
        String sek = Travel.money(12 * lastEcb("SEK"), java.util.Locale.getDefault());
        assertTrue(Screens.text(a.travel), Screens.text(a.travel).contains("12\n🇸🇪 SEK ▾\n" + sek + "\n"));
        Screens.find(a.travel, "12 EUR");
        // save writes the travel model, so the next start restores the entry and the recents. The
        // newest recent reads amount|from|to.
        a.travel.save();
        MainActivity again = Screens.start();
        assertEquals("12", again.travel.model().entry);
        assertEquals("12|EUR|SEK", again.travel.model().recents.get(0));
    }

    @Test public void backClosesSettingsThenTravelThenDetail() {
        MainActivity a = Screens.start();
        ((View) Screens.find(a.list, "🇺🇸 USD").getParent().getParent()).performClick();
        // The USD row, two levels above its flag text, was clicked to open the detail; travel and
        // settings then open over it.
        a.showTravel(true);
        a.showSettings(true);
        // Each back closes the topmost open layer in turn. The last one returns to the list and
        // does not finish the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.settings.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.travel.getVisibility());
        assertEquals(View.VISIBLE, a.detail.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.detail.getVisibility());
        assertTrue(!a.isFinishing());
    }
}
