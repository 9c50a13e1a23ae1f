/*
 * Both methods return the same fixed string, kept with its dashes and spaces as typed.
 */
package app.currencies;

/** What the publisher sets: the payee numbers for support payments. */
final class Cfg {

    private Cfg() {}

    /** The Swish number; 070-174 06 05 is the number Sweden reserves for fiction: replace it. */
    static String swishRaw() { return "070-174 06 05"; }

    /** The Vipps/MobilePay number, in the same form. */
    static String vippsRaw() { return "070-174 06 05"; }
}
