/*
 * Builds the settings page as a vertical layout: a fixed header with a back button and title sits
 * above a scrolling column, and refresh() rebuilds everything in that column. Choice chips save
 * their value through Store and then call refresh(), so the highlighted chip always matches the
 * stored value. The limit chips also call listChanged() on the activity, while the layout chips
 * recreate the activity instead. Buttons pass control to the activity's data reload, UpdateCheck,
 * License, About and a local help dialog, with the activity as the context for every view.
 */
package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SettingsScreen extends LinearLayout {

    /**
     * Stored values for the layout choice; index i pairs with screenLabels[i] in refresh(), so
     * both arrays must keep the same length and order.
     */
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    private final MainActivity a;
    /**
     * Content column that refresh() empties and refills; it must be assigned before the
     * constructor calls refresh().
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24,
                v -> a.onBackPressed()), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // Height 0 with weight 1 gives the scroll view all the height left below the header.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
        refresh();
    }

    void refresh() {
        // Removes every earlier view first, so repeated calls replace the sections instead of
        // stacking duplicates.
        col.removeAllViews();

        // deviation limit (in %)
        col.addView(heading(R.string.set_limit));
        col.addView(note(R.string.set_limit_note));
        LinearLayout row = new LinearLayout(a);
        // One equal-weight chip per Store.LIMITS entry. The first chip has no leading margin, the
        // last has no trailing one, and the others have 3 on each side; with three limits the
        // margins are 0/3, 3/3 and 3/0.
        for (int i = 0; i < Store.LIMITS.length; i++) {
            int val = Store.LIMITS[i];
            // val is captured per iteration, and a chip is drawn selected when it equals the
            // stored limit; the new limit is saved before listChanged() runs, so the activity
            // reads the updated value.
            row.addView(Ui.chip(a, val + " %", Store.limit(a) == val, v -> {
                        Store.setLimit(a, val);
                        a.listChanged();
                        refresh();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1,
                            i == 0 ? 0 : 3, 0, i == Store.LIMITS.length - 1 ? 0 : 3, 0));
        }
        col.addView(row, gap(8));

        // which screen the app opens on
        col.addView(heading(R.string.set_start_title));
        col.addView(note(R.string.set_start_note));
        LinearLayout start = new LinearLayout(a);
        // Both start chips read the same stored boolean, the first one negated, so exactly one of
        // them shows as selected.
        start.addView(Ui.chip(a, a.getString(R.string.set_start_list), !Store.startOnTravel(a),
                        v -> {
                            Store.setStartOnTravel(a, false);
                            refresh();
                        }),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        start.addView(Ui.chip(a, a.getString(R.string.set_start_travel), Store.startOnTravel(a),
                        v -> {
                            Store.setStartOnTravel(a, true);
                            refresh();
                        }),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(start, gap(8));

        // data reload
        col.addView(heading(R.string.set_data));
        col.addView(note(R.string.set_data_note));
        col.addView(Ui.button(a, a.getString(R.string.reload_all), Ui.BTN, Ui.TEXT,
                        v -> {
                            // Starts a reload through the activity and then leaves the settings
                            // page with showSettings(false).
                            a.refreshData(true, true);
                            a.showSettings(false);
                        }),
                gap(8));

        // UI screen: automatic, phone or tablet layout
        col.addView(heading(R.string.screen_title));
        col.addView(note(R.string.screen_note));
        int[] screenLabels = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        LinearLayout screen = new LinearLayout(a);
        for (int i = 0; i < SCREENS.length; i++) {
            String val = SCREENS[i];
            screen.addView(Ui.chip(a, a.getString(screenLabels[i]),
                            Store.screen(a).equals(val), v -> {
                                // Saved before recreate() so the rebuilt activity reads the new
                                // choice; no refresh() is needed because recreation rebuilds this
                                // page too.
                                Store.setScreen(a, val);
                                // re-create the activity so the new layout applies
                                a.recreate();
                            }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1,
                            i == 0 ? 0 : 3, 0, i == SCREENS.length - 1 ? 0 : 3, 0));
        }
        col.addView(screen, gap(8));

        // updates: status and version
        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        // The label is computed only when refresh() runs, joining the update status and the
        // version line with a middle dot.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a),
                        Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(a)),
                gap(8));

        // reference: help, terms and about
        col.addView(heading(R.string.help_title));
        LinearLayout cards = new LinearLayout(a);
        cards.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT,
                        v -> helpDialog()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        cards.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                        v -> License.show(a)),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        cards.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT,
                        v -> {
                            // The version stays empty if the package lookup throws, so the About
                            // dialog still opens.
                            String ver = "";
                            try {
                                ver = a.getPackageManager()
                                        .getPackageInfo(a.getPackageName(), 0).versionName;
                            } catch (Exception ignored) {
                            }
                            About.show(a, "💱", a.getString(R.string.app_name), ver,
                                    a.getString(R.string.about_tagline));
                        }),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(cards, gap(8));
    }

    private void helpDialog() {
        // The help text is selectable and wrapped in a scroll view so long text fits the dialog;
        // the close button's null listener only dismisses it.
        TextView tv = Ui.text(a, a.getString(R.string.help_text), 14, Ui.TEXT, false);
        tv.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Section title in the accent colour, with extra top padding that separates it from the
     * previous section.
     */
    private TextView heading(int res) {
        TextView h = Ui.text(a, a.getString(res), 16, Ui.ACCENT, true);
        h.setPadding(0, Ui.dp(a, 22), 0, Ui.dp(a, 4));
        return h;
    }

    private TextView note(int res) {
        return Ui.text(a, a.getString(res), 13, Ui.DIM, false);
    }

    /**
     * Full-width params with weight 0 and only a top margin, spacing each control row below its
     * note.
     */
    private LinearLayout.LayoutParams gap(int topDp) {
        return Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, topDp, 0, 0);
    }
}
