/*
 * Checks the rules Store enforces when it saves and reads the currency pair and the travel keypad
 * model, using the Robolectric application context.
 */
package app.currencies;

import static org.junit.Assert.*;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Context ctx = RuntimeEnvironment.getApplication();

    @Test public void toNeverEqualsFrom() {
        // Saving the same code on both sides still reads back a different target: USD when both
        // are EUR, EUR otherwise.
        Store.setPair(ctx, "EUR", "EUR");
        assertEquals("USD", Store.to(ctx));
        Store.setPair(ctx, "SEK", "SEK");
        assertEquals("EUR", Store.to(ctx));
    }

    @Test public void travelEntryKeypadShapeOnly() {
        Travel.Model m = new Travel.Model();
        // Entries with three decimals, letters or ten digits are not shapes the keypad can type,
        // so they read back as empty; two decimals survive.
        for (String bad : new String[]{"12.345", "abc", "1234567890"}) {
            m.entry = bad;
            Store.setTravel(ctx, m);
            assertEquals(bad, "", Store.travel(ctx).entry);
        }
        m.entry = "12.34";
        Store.setTravel(ctx, m);
        assertEquals("12.34", Store.travel(ctx).entry);
    }
}
