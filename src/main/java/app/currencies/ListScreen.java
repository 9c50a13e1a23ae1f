/*
 * Builds the main list view: a title bar, a converter card with the amount field and the from/to
 * chips, a status line, and a scrolling column with one row per currency in Rates.current.
 * refresh() rebuilds the chips, status and rows from Store and the rate data. While it builds the
 * rows it records each row's amount TextView in amountViews. updateAmounts() then rewrites only
 * those amount texts and the result line, so typing never rebuilds rows. Edits to the amount field
 * are saved to Store and reported to the activity, except while refresh() itself copies the stored
 * amount in, which the writing flag marks.
 */
package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pair list: amount + from/to pickers on top, all currencies below. */
final class ListScreen extends LinearLayout {

    private final MainActivity activity;
    private final FixedCursorEditText amount;
    private final TextView fromChip, toChip, result, status;
    private final LinearLayout rows;
    /** target code -> the amount number shown on that row. */
    private final List<Object[]> amountViews = new ArrayList<>();
    /**
     * Set only while refresh() writes the stored amount into the field, so the text watcher skips
     * re-saving and notifying.
     */
    private boolean writing;

    ListScreen(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // Title bar with the menu buttons.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 4), 0);
        head.addView(Ui.text(a, a.getString(R.string.app_title), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(a, R.drawable.ic_travel,
                24, v -> a.showTravel(true)), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_refresh,
                24, v -> a.refreshData(true)), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_settings,
                24, v -> a.showSettings(true)), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The converter card.
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(VERTICAL);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        card.setBackground(Ui.round(Ui.CARD, 14, a));

        LinearLayout line = new LinearLayout(a);
        line.setGravity(Gravity.CENTER_VERTICAL);
        amount = new FixedCursorEditText(a);
        amount.setSingleLine(true);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amount.setTextColor(Ui.TEXT);
        amount.setTextSize(Ui.scale * 22);
        // Focusing selects the whole sum, so typing replaces it instead of appending.
        amount.setSelectAllOnFocus(true);
        amount.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
        amount.setBackground(Ui.round(Ui.BTN, 10, a));
        // The stored amount is set before the watcher is added below, so this first setText saves
        // nothing and notifies no one.
        amount.setText(Store.amount(a));
        amount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable e) {
                if (writing) return;
                // The new text is saved to Store before the row amounts are recomputed and before
                // the activity is told.
                Store.setAmount(activity, e.toString());
                updateAmounts();
                activity.amountChanged();
            }
        });
        line.addView(amount, Ui.lp(0, WRAP_CONTENT, 1));

        // Chip labels stay empty until refresh() fills them; true opens the "from" picker, false
        // the "to" picker.
        fromChip = Ui.button(a, "", Ui.BTN, Ui.TEXT, v -> a.pickCurrency(true));
        toChip = Ui.button(a, "", Ui.BTN, Ui.TEXT, v -> a.pickCurrency(false));
        fromChip.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        toChip.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8));
        line.addView(fromChip, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 8, 0, 0, 0));
        line.addView(Ui.iconButton(a, R.drawable.ic_swap,
                26, v -> a.swap()), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        line.addView(toChip, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        card.addView(line, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        result = Ui.text(a, "", 15, Ui.TEXT, false);
        result.setSingleLine(true);
        card.addView(result, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 2, 8, 2, 0));
        addView(card, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 12, 8, 12, 0));

        status = Ui.text(a, "", 12, Ui.DIM, false);
        status.setPadding(Ui.dp(a, 16), Ui.dp(a, 6), Ui.dp(a, 16), Ui.dp(a, 2));
        addView(status, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        rows = new LinearLayout(a);
        rows.setOrientation(VERTICAL);
        rows.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 16));
        sv.addView(rows);
        // Height 0 with weight 1 lets the scroll view take all height left below the title bar,
        // card and status line.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        // Runs last because refresh() uses every field assigned above.
        refresh();
    }

    void focusAmount() { amount.requestFocus(); }

    void refresh() {
        String from = Store.from(activity), to = Store.to(activity);
        // Chip label is flag, code and a down arrow, e.g. the flag then "EUR ▾".
        fromChip.setText(Fmt.flag(from) + " " + from + " ▾");
        toChip.setText(Fmt.flag(to) + " " + to + " ▾");

        // The stored amount may differ from the shown one; sync without re-saving it.
        String shown = amount.getText().toString();
        // Only rewrites the field when the texts differ; rewriting identical text would reset the
        // cursor and selection for no change.
        if (!shown.equals(Store.amount(activity))) {
            writing = true;
            amount.setText(Store.amount(activity));
            writing = false;
        }

        Rates.Data d = Rates.current;
        status.setText(statusText(d));
        // Rows and amountViews are cleared together so updateAmounts never writes into views from
        // an earlier build.
        rows.removeAllViews();
        amountViews.clear();

        // Without data only a loading or no-rates message is shown, and the result line is
        // blanked; updateAmounts also returns early in this case.
        if (d == null) {
            // No rates yet: say whether they are loading or missing.
            TextView t = Ui.text(activity,
                    activity.getString(activity.loading() ? R.string.loading
                                                          : R.string.no_rates), 15, Ui.DIM, false);
            t.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 24), Ui.dp(activity, 4), 0);
            rows.addView(t);
            result.setText("");
            return;
        }

        // The "more currencies" header is added once, just before the first code in
        // d.ordered(from) that is in neither Rates.MAIN nor Rates.NEXT. Every row after it follows
        // under that header.
        boolean mores = false;
        for (String code : d.ordered(from)) {
            boolean main = Arrays.asList(Rates.MAIN).contains(code);
            boolean next = Arrays.asList(Rates.NEXT).contains(code);
            if (!main && !next && !mores) {
                mores = true;
                TextView more = Ui.text(activity, activity.getString(R.string.more_currencies),
                        12, Ui.DIM, true);
                more.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 14),
                        0, Ui.dp(activity, 2));
                rows.addView(more);
            }
            // The row for the current "to" currency gets an accent outline.
            rows.addView(row(d, from, code, code.equals(to)),
                    Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        }
        // Amounts are filled only after every row has registered its TextView.
        updateAmounts();
    }

    private String statusText(Rates.Data d) {
        // With no data the status is "updating" while loading, and otherwise empty.
        if (d == null) return activity.loading() ? activity.getString(R.string.updating) : "";
        StringBuilder s = new StringBuilder(
                activity.getString(R.string.rates_of, Fmt.dayLabel(d.ref)));
        s.append(" · ").append(activity.getString(
                usesBackup(d) ? R.string.src_with_backup : R.string.src_ecb));
        if (activity.loading()) {
            s.append(" · ").append(activity.getString(R.string.updating));
        } else if (!activity.error().isEmpty()) {
            s.append(" · ").append(activity.getString(R.string.update_failed));
        }
        return s.toString();
    }

    /** True when RUB comes from the backup (CBR) data, which is at least as new as the ECB data. */
    private static boolean usesBackup(Rates.Data d) {
        // True when RUB is present and a CBR date exists that is not older than the ECB date. A
        // missing ECB date also counts. For example, CBR day 100 against ECB day 99 gives true;
        // day 98 gives false.
        return d.raw.containsKey("RUB") && !d.cbrDate.isEmpty()
                && (d.ecbDate.isEmpty() || Rates.day(d.cbrDate) >= Rates.day(d.ecbDate));
    }

    private View row(Rates.Data d, String from, String code, boolean selected) {
        double now = d.rate(from, code, d.ref);
        int prev = d.prevBankDay(d.ref);
        // When there is no previous bank day, "before" is NaN, so c1 becomes NaN and the day
        // change shows as empty text.
        double before = prev == Integer.MIN_VALUE ? Double.NaN : d.rate(from, code, prev);
        double wk = d.avg(from, code, d.ref - 1, 7);   // average of the 7 days before the reference day
        // Relative change, e.g. now 1.10 and before 1.00 give 0.10.
        double c1 = now / before - 1;
        double c7 = now / wk - 1;
        double dev = Rates.deviation(d, from, code);
        // The level compares the deviation with the user's stored limit. Level 1 tints the row
        // with TINT1, and level 2 or more with TINT2 plus the "good time" line.
        int lvl = Rates.level(dev, Store.limit(activity));

        LinearLayout r = new LinearLayout(activity);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
        int fill = lvl >= 2 ? Ui.TINT2 : lvl == 1 ? Ui.TINT1 : Ui.CARD;
        r.setBackground(selected
                ? Ui.outlined(fill, Ui.ACCENT, 12, activity)
                : Ui.round(fill, 12, activity));
        r.setClickable(true);
        // Tapping a row makes the pair from -> this code.
        r.setOnClickListener(v -> activity.openPair(code));

        // Column 1: code + name.
        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(VERTICAL);
        TextView name = Ui.text(activity, Fmt.flag(code) + " " + code, 17, Ui.TEXT, true);
        name.setSingleLine(true);
        left.addView(name);
        // At level 2 or above, the name line is replaced by a bold "★ good time" note in the UP
        // colour.
        TextView sub = Ui.text(activity, lvl >= 2 ? "★ " + activity.getString(R.string.good_time)
                : Fmt.name(code), 12, lvl >= 2 ? Ui.UP : Ui.DIM, lvl >= 2);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(sub);
        // The weights 0.9, 1.3 and 1.05 split the row width between the three columns.
        r.addView(left, Ui.lp(0, WRAP_CONTENT, 0.9f));

        // Column 2: amount + rate.
        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(VERTICAL);
        mid.setGravity(Gravity.END);
        TextView am = Ui.text(activity, "", 18, Ui.TEXT, true);
        am.setSingleLine(true);
        am.setGravity(Gravity.END);
        // The amount starts blank; it is registered as {code, view} so updateAmounts can fill it
        // later.
        amountViews.add(new Object[]{code, am});
        mid.addView(am, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView one = Ui.text(activity, "1 " + from + " = " + Fmt.rate(now), 11, Ui.DIM, false);
        one.setSingleLine(true);
        one.setGravity(Gravity.END);
        mid.addView(one, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        r.addView(mid, Ui.lp(0, WRAP_CONTENT, 1.3f));

        // Column 3: changes.
        LinearLayout ch = new LinearLayout(activity);
        ch.setOrientation(VERTICAL);
        ch.setGravity(Gravity.END);
        ch.addView(change(activity.getString(R.string.chg_day), c1), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ch.addView(change(activity.getString(R.string.chg_week), c7), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        r.addView(ch, Ui.lpMargin(activity, 0, WRAP_CONTENT, 1.05f, 8, 0, 0, 0));
        return r;
    }

    private TextView change(String label, double f) {
        // f != f is true only for NaN, so a change that cannot be computed shows no text at all.
        TextView t = Ui.text(activity, f != f ? "" : label + " " + Fmt.change(f),
                12, Fmt.changeColor(f), false);
        t.setSingleLine(true);
        t.setGravity(Gravity.END);
        return t;
    }

    /** Recompute the row amounts and the result line from the typed sum. */
    void updateAmounts() {
        Rates.Data d = Rates.current;
        if (d == null) return;
        String from = Store.from(activity), to = Store.to(activity);
        // An amount that does not parse gives NaN here; each row then shows "–" and the result
        // line is blanked.
        double amt = Fmt.parseAmount(amount.getText().toString());
        for (Object[] o : amountViews) {
            // Each row is recomputed at the reference day's rate. For example, amount 100 at rate
            // 0.9 shows Fmt.money(90).
            double r = d.rate(from, (String) o[0], d.ref);
            ((TextView) o[1]).setText(Double.isNaN(amt) ? "–" : Fmt.money(amt * r));
        }
        double r = d.rate(from, to, d.ref);
        // Reads like "100 EUR = <money> USD", built from the typed amount and the pair's rate.
        result.setText(Double.isNaN(amt) ? ""
                : Fmt.typed(amt) + " " + from + " = " + Fmt.money(amt * r) + " " + to);
        result.setTextColor(Ui.TEXT);
    }
}
