/*
 * Tests Travel's keypad rules and number formatting in plain JUnit. Entries are built only through
 * Model.key, one character at a time, where "C" commits and "B" deletes. Commits feed the recents
 * list as amount|from|to strings, with EUR|SEK as the starting pair.
 */
package app.currencies;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class TravelTest {
    static Travel.Model typed(Travel.Model m, String keys) {
        for (char k : keys.toCharArray()) m.key(k);
        return m;
    }

    @Test public void key() {
        // A point on empty input gets a leading zero; a third decimal is ignored; a lone 0 is
        // replaced by the next digit.
        assertEquals("0.", Travel.key("", '.'));
        assertEquals("1.25", Travel.key("1.25", '7'));
        assertEquals("5", Travel.key("0", '5'));
        // Nine digits is the cap, so a tenth is ignored.
        assertEquals("123456789", Travel.key("123456789", '1'));
        assertEquals("1", Travel.key("12", 'B'));
        assertEquals("", Travel.key("", 'B'));
    }

    @Test public void commitSkipsZero() {
        // An entry that equals zero is not saved to recents.
        Travel.Model m = typed(new Travel.Model(), "0.0C");
        assertTrue(m.recents.isEmpty());
    }

    @Test public void commitMovesDuplicateToFrontAndCaps() {
        Travel.Model m = new Travel.Model();
        // Eight commits exceed the cap of six, so 1 and 2 drop out. "5." equals 5, so that entry
        // moves to the front instead of being added twice.
        for (char c = '1'; c <= '8'; c++) typed(m, c + "C");
        typed(m, "5.C");
        assertEquals(List.of("5|EUR|SEK", "8|EUR|SEK", "7|EUR|SEK", "6|EUR|SEK",
                "4|EUR|SEK", "3|EUR|SEK"), m.recents);
    }

    @Test public void setRecentsTextDropsMalformed() {
        Travel.Model m = new Travel.Model();
        // Items without three parts, with a zero or non-numeric amount, or with a four-letter code
        // are dropped, while the order of valid items is kept.
        m.setRecentsText("5|EUR|SEK;bad;0|EUR|SEK;x|EUR|SEK;7|EURO|SEK;2|USD|GBP");
        assertEquals(List.of("5|EUR|SEK", "2|USD|GBP"), m.recents);
    }

    @Test public void pickOtherCodeSwaps() {
        Travel.Model m = typed(new Travel.Model(), "12");
        // Choosing the code already on the other side swaps the two codes, and the typed entry
        // stays.
        m.pick(true, "SEK");
        assertEquals("SEK", m.topCode);
        assertEquals("EUR", m.bottomCode);
        assertEquals("EUR", m.inCode());
        assertEquals("12", m.entry);
    }

    @Test public void moneyAndDisplay() {
        Locale us = Locale.US;
        // Whole amounts get no decimals and others two, rounded. Small amounts keep more digits,
        // as 0.012345 shows 0.0123. NaN shows as an en dash.
        assertEquals("100,000", Travel.money(100000, us));
        assertEquals("99,999.99", Travel.money(99999.99, us));
        assertEquals("1,234.57", Travel.money(1234.567, us));
        assertEquals("0.10", Travel.money(0.1, us));
        assertEquals("0.0123", Travel.money(0.012345, us));
        assertEquals("0", Travel.money(0, us));
        assertEquals("–", Travel.money(Double.NaN, us));
        // Typed text is grouped but keeps a trailing point, and empty input shows 0.
        assertEquals("1,234.5", Travel.display("1234.5", us));
        assertEquals("12.", Travel.display("12.", us));
        assertEquals("0", Travel.display("", us));
    }
}
