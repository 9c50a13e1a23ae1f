package app.currencies;
import android.app.Activity;
// PLACEHOLDER
final class About { static void show(Activity a, String e, String n, String v, String t) {} }
