package app.currencies;

import android.app.Activity;
import android.content.Context;

// PLACEHOLDER, being written.
final class UpdateCheck {
    static int SMALL_ICON;
    static void auto(Activity a) {}
    static void status(Activity a) {}
    static String label(Context c) { return ""; }
    static String versionLine(Context c) { return ""; }
    static void afterReplaced(Context c) {}
}
