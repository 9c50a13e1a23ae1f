/*
 * Static helpers that turn codes, numbers and epoch days into the strings the screens show, all in
 * the default locale. Each has its own NaN rule: rate prints a dash, change prints nothing, and
 * parseAmount returns NaN for anything that is not plain digits. money only hands the value and
 * the locale to Travel.money.
 */
package app.currencies;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Currency;
import java.util.Locale;

/** Text for the screens: flags, names, rates, changes, amounts and days. */
final class Fmt {

    private Fmt() {}

    /** The regional-indicator flag of the code's first two letters: EUR gives the EU flag. */
    static String flag(String code) {
        if (code == null || code.length() < 2) return "";
        StringBuilder s = new StringBuilder();
        // 0x1F1E6 is regional indicator A, so each letter is shifted by its distance from 'A'; a
        // character that is not a letter gives some other code point.
        for (int i = 0; i < 2; i++)
            s.appendCodePoint(0x1F1E6 + Character.toUpperCase(code.charAt(i)) - 'A');
        return s.toString();
    }

    /** The currency's display name, or the code itself when Java does not know it. */
    static String name(String code) {
        try {
            return Currency.getInstance(code).getDisplayName(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return code;
        }
    }

    /** An epoch day as a medium date of the current locale, e.g. "Dec 15, 2026". */
    static String dayLabel(int epochDay) {
        return LocalDate.ofEpochDay(epochDay)
                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        .withLocale(Locale.getDefault()));
    }

    /** A rate with four significant digits at least: 0.0912, 1.0850, 11.52, 1,234.5. */
    static String rate(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "–";
        double a = Math.abs(v);
        // Bands by size: 10 up to 1000 keeps two decimals and 0.1 up to 10 keeps four. Below 0.1,
        // %.3g keeps three significant digits.
        String pattern = a >= 1000 ? "%,.1f" : a >= 10 ? "%.2f" : a >= 0.1 ? "%.4f" : "%.3g";
        return String.format(Locale.getDefault(), pattern, v);
    }

    /** A fraction as a signed percent: 0.0123 gives "+1.23 %"; NaN gives "". */
    static String change(double fraction) {
        if (Double.isNaN(fraction)) return "";
        // %+ always prints the sign, so no change reads +0.00 %.
        return String.format(Locale.getDefault(), "%+.2f %%", fraction * 100);
    }

    /** Green for a rise, red for a fall, dim for no change or none known. */
    static int changeColor(double fraction) {
        if (fraction > 0) return Ui.UP;
        if (fraction < 0) return Ui.DOWN;
        return Ui.DIM;
    }

    /** A converted amount, by the same rule as the travel screen. */
    static String money(double v) { return Travel.money(v, Locale.getDefault()); }

    /** The typed amount; a decimal comma counts as a point. NaN when it is no number. */
    static double parseAmount(String text) {
        if (text == null) return Double.NaN;
        // After commas become points, "1,5" parses as 1.5, but "1,234.5" becomes "1.234.5" and
        // fails. The pattern accepts 12, 12., 12.5 and .5.
        String t = text.trim().replace(',', '.');
        // Only plain digits with one optional decimal point, so "1e3" or "Infinity" are no amounts.
        if (!t.matches("\\d+(\\.\\d*)?|\\.\\d+")) return Double.NaN;
        return Double.parseDouble(t);
    }

    /** The amount as it is typed: 10 gives "10", 12.5 gives "12.5". */
    static String typed(double v) {
        // Whole values below 1e15 print through long with no trailing .0. Other values go through
        // BigDecimal, whose plain string never uses exponent notation.
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return String.valueOf((long) v);
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }
}
