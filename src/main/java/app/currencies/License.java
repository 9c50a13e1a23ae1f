package app.currencies;
import android.app.Activity;
// PLACEHOLDER
final class License { static void show(Activity a) {} }
