/*
 * Starts the app with RateServers as Net.fake and waits until its background loading ends. It then
 * flattens the visible texts of a view tree so tests can find labels and click them. Net.fake and
 * Rates.current are static, so reset must run after each test that used start.
 */
package app.currencies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Test helper: starts the app on the stand-in servers and reads its screens. */
final class Screens {

    private Screens() {}

    static MainActivity start() {
        // Net.fake is set before the activity is built, so its first load already goes to the
        // local tables.
        Net.fake = new RateServers();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(a);
        return a;
    }

    /** Lets the background work and what it posts back finish. */
    static void settle(MainActivity a) {
        try {
            // The loop repeats until the activity stops loading, because finished background work
            // can post main-thread work that starts more loading.
            do {
                Lib.BG.submit(() -> {}).get();
                shadowOf(Looper.getMainLooper()).idle();
            } while (a.loading());
        } catch (Exception e) {
            // Checked failures from get() become an AssertionError so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views under v, in order. */
    static List<TextView> views(View v) {
        List<TextView> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static String text(View v) {
        StringBuilder s = new StringBuilder();
        for (TextView t : views(v)) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** The visible text view with the given text, else the first that starts with it. */
    static TextView find(View v, String start) {
        // An exact match wins over a prefix, so a short label is not matched by a longer one that
        // starts with it.
        for (TextView t : views(v)) if (t.getText().toString().equals(start)) return t;
        for (TextView t : views(v)) if (t.getText().toString().startsWith(start)) return t;
        // The failure message lists every visible text under v to show what was there instead.
        throw new AssertionError("no \"" + start + "\" in:\n" + text(v));
    }

    static void reset() {
        Net.fake = null;
        Rates.current = null;
    }
}
