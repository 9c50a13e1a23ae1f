/*
 * Checks Fmt's helpers under Robolectric. Amounts parse with either decimal separator, and empty
 * or non-numeric text gives NaN. Changes print as signed two-decimal percentages, coloured by
 * their sign, while NaN gives empty text and the dim colour.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formatting rules that every screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class FmtTest {

    @Test public void parseAmount() {
        assertEquals(12.5, Fmt.parseAmount("12.5"), 0);
        assertEquals(12.5, Fmt.parseAmount("12,5"), 0);
        assertTrue(Double.isNaN(Fmt.parseAmount("")));
        assertTrue(Double.isNaN(Fmt.parseAmount("abc")));
    }

    @Test public void changeAndItsColour() {
        assertEquals("+1.23 %", Fmt.change(0.0123));
        assertEquals("-5.00 %", Fmt.change(-0.05));
        assertEquals("", Fmt.change(Double.NaN));
        assertEquals(Ui.UP, Fmt.changeColor(0.01));
        assertEquals(Ui.DOWN, Fmt.changeColor(-0.01));
        assertEquals(Ui.DIM, Fmt.changeColor(Double.NaN));
    }

    @Test public void typedAndFlag() {
        // A whole amount prints without a decimal point, while a fraction keeps its digits.
        assertEquals("10", Fmt.typed(10));
        assertEquals("12.5", Fmt.typed(12.5));
        assertEquals("🇪🇺", Fmt.flag("EUR"));
    }
}
