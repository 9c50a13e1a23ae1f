/*
 * Builds the Travel screen in code: a header, a status note, a column with two currency rows, a
 * rate line, a hint, a recents rail and a keypad. The Travel.Model is loaded from Store when the
 * screen is constructed. Each tap changes that model, and changed() then persists it and calls
 * refresh(). refresh() rewrites every label from the model and Rates.current, so no derived value
 * is kept in the views. onMeasure caps the width of the column by padding both sides of the
 * screen.
 */
package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.Locale;

/**
 * The quote calculator: two currency rows with chips, swap between
 * them, a shared keypad, the reference note, and a small recents rail.
 * All values derive from the model and the cached rates.
 */
final class TravelScreen extends LinearLayout {

    /** Maximum width of the centered column. */
    private static final int MAX_WIDTH_DP = 560;

    private final MainActivity activity;
    private final Travel.Model model;
    /**
     * The reference note under the header; refresh() decides its text and colour.
     */
    private final TextView status;
    /**
     * Assigned in makeRow and the constructor; refresh() dereferences all of them.
     */
    private TextView topChip, botChip, topAmt, botAmt, rateLine;
    private LinearLayout topCard, botCard, recentRow, recentBox;

    TravelScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        // Loads the last persisted calculator state, with its values already checked by
        // Store.travel.
        model = Store.travel(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        // Cap the column for wide screens: onMeasure sets horizontal padding
        // so the rows, keypad and rail all share one centered width.

        // Header: back, title, refresh.
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 4), 0);
        head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, 24,
                v -> activity.onBackPressed()), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.text(activity, activity.getString(R.string.travel_title),
                22, Ui.TEXT, true), Ui.lp(0, WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(activity, R.drawable.ic_refresh, 24,
                v -> activity.refreshData(true)), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        status = Ui.text(activity, "", 12, Ui.DIM, false);
        status.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 6), Ui.dp(activity, 16), Ui.dp(activity, 2));
        addView(status, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The keypad takes the remaining height of the column.
        View keypad = keypad();
        // Zero height with weight 1 lets the keypad take whatever height the column has left once
        // the rows and rail are placed.
        LinearLayout.LayoutParams klp = Ui.lpMargin(activity, MATCH_PARENT, 0, 1, 0, 10, 0, 0);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 4), Ui.dp(activity, 12), Ui.dp(activity, 12));

        topCard = makeRow(true);
        botCard = makeRow(false);
        col.addView(topCard, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        col.addView(botCard, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        rateLine = Ui.text(activity, "", 13, Ui.DIM, false);
        rateLine.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(rateLine, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        TextView hint = Ui.text(activity, activity.getString(R.string.travel_hint), 12, Ui.DIM, false);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(hint, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 2, 0, 0));

        recentBox = new LinearLayout(activity);
        recentBox.setOrientation(VERTICAL);
        recentBox.addView(Ui.text(activity, activity.getString(R.string.travel_recent),
                        12, Ui.DIM, true),
                Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 8, 0, 0));
        HorizontalScrollView recentScroll = new HorizontalScrollView(activity);
        recentScroll.setHorizontalScrollBarEnabled(false);
        recentRow = new LinearLayout(activity);
        recentScroll.addView(recentRow);
        recentBox.addView(recentScroll, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(recentBox, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Added last so the keypad fills the bottom of the column.
        col.addView(keypad, klp);

        // The column scrolls when the screen is too short for it.
        ScrollView sv = new ScrollView(activity);
        // fillViewport stretches the column to the scroll view's height, so the weighted keypad
        // grows on tall screens instead of collapsing to its minimum.
        sv.setFillViewport(true);
        sv.addView(col, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Weight 1 gives the scroll view all the height left under the header and status line.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
        // Runs last because it reads every view field assigned above.
        refresh();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Symmetric column with a width cap: the extra width goes to the
        // side margins, not into wider rows.
        int cap = Ui.dpFixed(activity, MAX_WIDTH_DP);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 2000 px at density 2 gives a cap of 1120 px and 440 px on each
        // side; a phone narrower than the cap gets 0.
        int side = Math.max(0, (width - cap) / 2);
        // Only resets padding when the value differs, which avoids setting it again on every
        // measure pass; top and bottom padding stay 0.
        if (getPaddingLeft() != side || getPaddingRight() != side)
            setPadding(side, 0, side, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private LinearLayout makeRow(boolean top) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12));
        row.setClickable(true);
        // Tapping anywhere on a row makes it the typing row, which commits the old reading and
        // starts an empty entry.
        row.setOnClickListener(v -> { model.activate(top); changed(); });

        TextView chip = Ui.button(activity, "", Ui.BTN, Ui.TEXT, v ->
                activity.chooseCurrency(top ? R.string.travel_pick_top : R.string.travel_pick_bottom,
                        code -> { model.pick(top, code); changed(); }));
        chip.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10));
        // Replaces the 15sp that Ui.button set, still applying the global scale.
        chip.setTextSize(Ui.scale * 18);
        row.addView(chip, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));

        TextView amt = Ui.text(activity, "", 34, Ui.TEXT, true);
        amt.setSingleLine(true);
        amt.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // Shrink on very small phones instead of clipping the digits.
        amt.setAutoSizeTextTypeUniformWithConfiguration(16, Math.round(Ui.scale * 34), 1,
                TypedValue.COMPLEX_UNIT_SP);
        // A fixed 56dp height gives auto-size a bounded box; weight 1 with width 0 gives the
        // amount all the width after the chip.
        row.addView(amt, Ui.lpMargin(activity, 0, Ui.dp(activity, 56), 1, 10, 0, 0, 0));

        if (top) { topChip = chip; topAmt = amt; }
        else { botChip = chip; botAmt = amt; }
        return row;
    }

    private View keypad() {
        LinearLayout pad = new LinearLayout(activity);
        pad.setOrientation(VERTICAL);
        // ⇅ is the swap key, ✓ commits the reading to recents, C clears.
        pad.setMinimumHeight(Ui.dp(activity, 232));
        // Only the label uses the locale separator; the key still sends '.', so the entry stays
        // parseable by Double.parseDouble.
        char dec = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator();
        String[][] grid = {
                {"7", "8", "9", "B"},
                {"4", "5", "6", "C"},
                {"1", "2", "3", "K"},
                {"0", ".", "S"}
        };
        for (String[] row : grid) {
            LinearLayout line = new LinearLayout(activity);
            for (String k : row) {
                String label = k.equals("B") ? "⌫" : k.equals("K") ? "✓" : k.equals("S") ? "⇅"
                        : k.equals(".") ? String.valueOf(dec) : k;
                // Digits and the dot get the button colour; the command keys get the card colour.
                boolean numeric = (k.charAt(0) >= '0' && k.charAt(0) <= '9') || k.equals(".");
                // The first character identifies the key: B, C, K and S are commands, and anything
                // else is a digit or '.'.
                line.addView(key(label, k.charAt(0), numeric ? Ui.BTN : Ui.CARD),
                        Ui.lpMargin(activity, 0, MATCH_PARENT, k.equals("0") ? 2 : 1, 3, 3, 3, 3));
            }
            pad.addView(line, new LayoutParams(MATCH_PARENT, 0, 1));
        }
        return pad;
    }

    private TextView key(String label, char k, int bg) {
        TextView t = Ui.text(activity, label, 28, k == 'K' ? Ui.ACCENT : Ui.TEXT, true);
        t.setGravity(Gravity.CENTER);
        Ui.pressable(t, bg, 14, activity);
        t.setOnClickListener(v -> press(k));
        t.setMinHeight(Ui.dp(activity, 52));
        return t;
    }

    void press(char k) {
        // K commits the reading to recents and S swaps the rows; every other key, C and B
        // included, goes to Model.key.
        if (k == 'K') model.commit();
        else if (k == 'S') model.swap();
        else model.key(k);
        // Every key press persists the model right away, so a closed app keeps the entry.
        changed();
    }

    private void changed() {
        // Persists before redrawing, so the stored state never lags behind what the screen shows.
        Store.setTravel(activity, model);
        refresh();
    }

    /** Commit the active reading and persist. */
    void leave() {
        model.commit();
        Store.setTravel(activity, model);
        refresh();
    }

    /**
     * Persists without committing, unlike leave().
     */
    void save() { Store.setTravel(activity, model); }

    Travel.Model model() { return model; }

    /**
     * The typing row shows the raw entry with grouping, the other row shows the converted value,
     * and the typing row's card gets the accent outline.
     */
    void refresh() {
        Locale loc = Locale.getDefault();
        Rates.Data d = Rates.current;
        topChip.setText(Fmt.flag(model.topCode) + " " + model.topCode + " ▾");
        botChip.setText(Fmt.flag(model.bottomCode) + " " + model.bottomCode + " ▾");
        String typed = Travel.display(model.entry, loc);
        // "–" appears while there are no rates; money() also returns "–" when the rate for the
        // pair is NaN.
        String res = d == null ? "–" : Travel.money(model.result(d), loc);
        topAmt.setText(model.topActive ? typed : res);
        botAmt.setText(model.topActive ? res : typed);
        topCard.setBackground(model.topActive
                ? Ui.outlined(Ui.CARD, Ui.ACCENT, 14, activity)
                : Ui.round(Ui.CARD, 14, activity));
        botCard.setBackground(model.topActive
                ? Ui.round(Ui.CARD, 14, activity)
                : Ui.outlined(Ui.CARD, Ui.ACCENT, 14, activity));

        // Reference note: always says what the numbers are based on.
        if (d == null) {
            // With no rates at all, the note says either loading or no rates, in the accent
            // colour, and the rate line is empty.
            status.setText(activity.getString(activity.loading() ? R.string.loading : R.string.no_rates));
            status.setTextColor(Ui.ACCENT);
            rateLine.setText("");
        } else {
            // Age in whole days since the reference date, never negative; for example, ref 100 and
            // today 106 give 6, which counts as old because it reaches STALE_DAYS of 5.
            int age = Travel.ageDays(d.ref, (int) LocalDate.now().toEpochDay());
            StringBuilder note = new StringBuilder(activity.getString(R.string.travel_rates,
                    Fmt.dayLabel(d.ref)));
            if (Travel.isStale(d.ref, (int) LocalDate.now().toEpochDay()))
                note.append(" · ").append(activity.getString(R.string.travel_old, age));
            if (activity.loading()) note.append(" · ").append(activity.getString(R.string.updating));
            status.setText(note);
            status.setTextColor(Travel.isStale(d.ref, (int) LocalDate.now().toEpochDay()) ? Ui.ACCENT : Ui.DIM);
            double r = d.rate(model.inCode(), model.outCode(), d.ref);
            // The rate line is left empty when the rates give no value for this pair.
            rateLine.setText(Double.isNaN(r) ? "" :
                    "1 " + model.inCode() + " = " + Fmt.rate(r) + " " + model.outCode());
        }

        // The rail is rebuilt on every refresh, and each chip captures its own index for load().
        recentRow.removeAllViews();
        recentBox.setVisibility(model.recents.isEmpty() ? GONE : VISIBLE);
        for (int i = 0; i < model.recents.size(); i++) {
            final int idx = i;
            // Records come from Model.commit or pass the three-part check in setRecentsText, so
            // p[0] and p[1] exist.
            String[] p = model.recents.get(i).split("\\|");
            String amt = Travel.display(p[0], loc);
            TextView c = Ui.chip(activity, amt + " " + p[1], false, v -> {
                // Reloads that record into the top row, committing the current reading first.
                model.load(idx);
                changed();
            });
            recentRow.addView(c, Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 4, 6, 0));
        }
        // The clear chip is added after the records, and only when there are any.
        if (!model.recents.isEmpty()) {
            TextView clear = Ui.chip(activity, activity.getString(R.string.travel_clear), false, v -> {
                model.recents.clear();
                changed();
            });
            clear.setTextColor(Ui.DIM);
            recentRow.addView(clear, Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        }
    }
}
