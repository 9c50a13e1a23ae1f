/*
 * Shows one currency pair in detail: a fixed title bar above a scrolling column of cards, built
 * once and filled by render. render reads the pair and the amount from Store and the rates from
 * Rates.current, empties the column and rebuilds it from top to bottom. The order is the
 * conversion and the signal, the chart box, the 7, 30 and 365 day averages, then past rates by
 * bank day, week, month and year, each row with its change to the reference rate. Tapping a range
 * chip redraws only chartBox. The chosen range is kept in the range field, so it survives later
 * renders. The inner Chart view scales one range's rates to its own size.
 */
package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;

/** One pair in detail: the conversion, the signal, a chart, averages and history tables. */
final class DetailScreen extends LinearLayout {

    /** Chart ranges in days; 0 is the whole stored window. Indexes pair with RANGE_LABELS. */
    private static final int[] RANGE_DAYS = {7, 30, 365, 0};
    /**
     * Four labels for the four entries of RANGE_DAYS; the whole-window entry, 0, takes the
     * range_5y label.
     */
    private static final int[] RANGE_LABELS =
            {R.string.range_1w, R.string.range_1m, R.string.range_1y, R.string.range_5y};
    /** Signal texts by level + 2, from -2 (bad) to 2 (good). */
    private static final int[] SIGNALS = {R.string.sig_bad2, R.string.sig_bad1,
            R.string.sig_normal, R.string.sig_good1, R.string.sig_good2};

    /**
     * Kept as a MainActivity, not a plain Context, because render calls loading() and the back
     * button calls onBackPressed().
     */
    private final MainActivity activity;
    /**
     * head is the title bar. col is the scrolled content, emptied and refilled on every render.
     */
    private final LinearLayout head, col;
    private final View back;
    private final TextView title;
    /** The chips and the chart; rebuilt alone when a chip is tapped. */
    private final LinearLayout chartBox;
    /** Index into RANGE_DAYS; kept across renders so a new amount keeps the chosen range. */
    private int range = 1;

    /**
     * Builds only the frame; the content appears with the first render.
     */
    DetailScreen(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // Title bar: back (phone only) and the pair.
        head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        // The back button calls the activity's onBackPressed, so it takes the same path as the
        // system back key.
        back = Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed());
        head.addView(back, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        title = Ui.text(a, "", 22, Ui.TEXT, true);
        title.setSingleLine(true);
        head.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 16));
        sv.addView(col);
        // Zero height with weight 1 lets the scroll view fill whatever height the title bar
        // leaves.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        // Created once and added to col again on each render, after col.removeAllViews has
        // detached it; adding it while it still has a parent would throw.
        chartBox = new LinearLayout(a);
        chartBox.setOrientation(VERTICAL);
    }

    /** Inline (wide layout): the detail sits beside the list, so there is nothing to go back to. */
    void setInline(boolean inline) {
        back.setVisibility(inline ? GONE : VISIBLE);
        // Without the button the title lines up with the list's title.
        head.setPadding(Ui.dp(activity, inline ? 16 : 4), Ui.dp(activity, 8),
                Ui.dp(activity, 8), 0);
    }

    /**
     * Rebuilds everything from Store and Rates.current on every call, so nothing of an earlier
     * pair remains except the chosen chart range.
     */
    void render() {
        String from = Store.from(activity), to = Store.to(activity);
        title.setText(Fmt.flag(from) + " " + from + " → " + Fmt.flag(to) + " " + to);
        col.removeAllViews();

        Rates.Data d = Rates.current;
        if (d == null) {
            // No rates yet: say whether they are loading or missing, as the list does.
            TextView t = Ui.text(activity, activity.getString(activity.loading()
                    ? R.string.loading : R.string.no_rates), 15, Ui.DIM, false);
            t.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 24), Ui.dp(activity, 4), 0);
            col.addView(t);
            return;
        }

        // Conversion of the stored amount, the same line as the list's result.
        double now = d.rate(from, to, d.ref);
        // now is the rate on the reference day d.ref, the base that every average and table row is
        // compared with. amt is NaN when the stored text is no number.
        double amt = Fmt.parseAmount(Store.amount(activity));
        LinearLayout top = card();
        // With no valid amount, only the one-unit line is shown.
        if (!Double.isNaN(amt))
            top.addView(Ui.text(activity, Fmt.typed(amt) + " " + from + " = "
                    + Fmt.money(amt * now) + " " + to, 20, Ui.TEXT, true));
        top.addView(Ui.text(activity, "1 " + from + " = " + Fmt.rate(now) + " " + to,
                13, Ui.DIM, false));

        // The signal: how far the rate is from its one-year average, against the set limit.
        double dev = Rates.deviation(d, from, to);
        // SIGNALS[lvl + 2] needs lvl within -2..2. lvl also picks the colour, and the text is bold
        // only when it is not the normal level.
        int lvl = Rates.level(dev, Store.limit(activity));
        // Fmt.change gives "" for NaN, which would leave a gap in the sentence.
        TextView sig = Ui.text(activity, activity.getString(SIGNALS[lvl + 2],
                        Double.isNaN(dev) ? "–" : Fmt.change(dev)), 14,
                lvl > 0 ? Ui.UP : lvl < 0 ? Ui.DOWN : Ui.DIM, lvl != 0);
        top.addView(sig, Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        col.addView(top);

        // chartBox is placed before chart fills it; a later chip tap refills it in place.
        col.addView(chartBox, gap(10));
        chart(d, from, to);

        LinearLayout avg = card();
        // Average rows call row directly, not addRow, so a NaN average still shows, with a dash
        // and an empty change. For example, a 30 day mean of 1.00 against now 1.05 shows +5.00 %.
        avg.addView(row(activity.getString(R.string.last_7), d.avg(from, to, d.ref, 7), now));
        avg.addView(row(activity.getString(R.string.last_30), d.avg(from, to, d.ref, 30), now));
        avg.addView(row(activity.getString(R.string.last_365), d.avg(from, to, d.ref, 365), now));
        col.addView(avg, gap(10));

        // The last bank days, newest first; the first row is the reference day itself.
        int today = (int) LocalDate.now().toEpochDay();
        // today is compared with each bank day, so that day is written as today or yesterday
        // instead of a date.
        LinearLayout days = table(R.string.days_title);
        int day = d.ref;
        // At most five bank days; the walk stops early once prevBankDay returns Integer.MIN_VALUE.
        for (int i = 0; i < 5 && day != Integer.MIN_VALUE; i++, day = d.prevBankDay(day)) {
            String label = day == today ? activity.getString(R.string.today)
                    : day == today - 1 ? activity.getString(R.string.yesterday) : Fmt.dayLabel(day);
            addRow(days, label, d.rate(from, to, day), now);
        }
        addTable(days);

        LinearLayout weeks = table(R.string.weeks_title);
        // Weeks count plain days back from d.ref: 1, 2 and 4 weeks are 7, 14 and 28 days. d.rate
        // gives whatever rate it holds for that day.
        for (int n : new int[]{1, 2, 4})
            addRow(weeks, activity.getString(R.string.ago_w, n),
                    d.rate(from, to, d.ref - 7 * n), now);
        addTable(weeks);

        // Calendar months and years, so "1 month ago" from 31 March is the end of February.
        LocalDate ref = LocalDate.ofEpochDay(d.ref);
        LinearLayout months = table(R.string.months_title);
        for (int n : new int[]{1, 3, 6})
            addRow(months, activity.getString(R.string.ago_m, n),
                    d.rate(from, to, (int) ref.minusMonths(n).toEpochDay()), now);
        addTable(months);

        LinearLayout years = table(R.string.years_title);
        // Years 1 to 4. addRow drops rows whose day has no rate, and addTable drops a table that
        // is left with no rows.
        for (int n = 1; n <= 4; n++)
            addRow(years, activity.getString(R.string.ago_y, n),
                    d.rate(from, to, (int) ref.minusYears(n).toEpochDay()), now);
        addTable(years);

        col.addView(Ui.text(activity, activity.getString(R.string.detail_note), 11, Ui.DIM, false),
                gap(14));
    }

    /** Range chips and the chart of the chosen range. */
    private void chart(Rates.Data d, String from, String to) {
        // Called by render and again by its own chip listeners. Each listener captures this
        // render's d, from and to, so a tap redraws the same data with the new range.
        chartBox.removeAllViews();
        LinearLayout chips = new LinearLayout(activity);
        for (int i = 0; i < RANGE_DAYS.length; i++) {
            // idx copies i because a lambda can only capture an effectively final variable.
            int idx = i;
            // Equal weights share the width. A 3 dp margin on each inner side gives 6 dp between
            // chips and none at the outer edges.
            chips.addView(Ui.chip(activity, activity.getString(RANGE_LABELS[i]), i == range, v -> {
                        range = idx;
                        chart(d, from, to);
                    }),
                    Ui.lpMargin(activity, 0, WRAP_CONTENT, 1,
                            i == 0 ? 0 : 3, 0, i == RANGE_DAYS.length - 1 ? 0 : 3, 0));
        }
        chartBox.addView(chips, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Days before the data starts are NaN and skipped; the fill-forward leaves no later gaps.
        int first = RANGE_DAYS[range] == 0 ? d.start : d.ref - RANGE_DAYS[range] + 1;
        // With the 1-month range and reference day R, first is R - 29, so 30 days are counted, R
        // included. pts is sized for every day of the range, n counts only the days with a rate,
        // and only pts[0..n) is passed on.
        double[] pts = new double[d.ref - first + 1];
        int n = 0;
        for (int day = first; day <= d.ref; day++) {
            double r = d.rate(from, to, day);
            if (!Double.isNaN(r)) pts[n++] = r;
        }
        View v;
        // A line needs two points. With fewer, the no-data text takes the same 170 dp card so the
        // layout does not jump.
        if (n < 2) {
            TextView t = Ui.text(activity, activity.getString(R.string.chart_nodata),
                    14, Ui.DIM, false);
            t.setGravity(Gravity.CENTER);
            v = t;
        } else {
            v = new Chart(activity, Arrays.copyOf(pts, n));
        }
        v.setBackground(Ui.round(Ui.CARD, 14, activity));
        chartBox.addView(v, Ui.lpMargin(activity, MATCH_PARENT, Ui.dp(activity, 170),
                0, 0, 8, 0, 0));
        chartBox.addView(Ui.text(activity, activity.getString(R.string.chart_note),
                        11, Ui.DIM, false),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 4, 4, 4, 0));
    }

    /** A titled card for a history table; addTable shows it only when a row was added. */
    private LinearLayout table(int titleRes) {
        LinearLayout t = card();
        t.addView(Ui.text(activity, activity.getString(titleRes), 14, Ui.ACCENT, true),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 4));
        return t;
    }

    /**
     * Child 0 is the title that table adds, so more than one child means at least one row.
     */
    private void addTable(LinearLayout t) {
        // Only the title: every day of the table lies before the data starts.
        if (t.getChildCount() > 1) col.addView(t, gap(10));
    }

    /**
     * Drops a row whose past rate is NaN, so the tables list only days with data.
     */
    private void addRow(LinearLayout table, String label, double then, double now) {
        if (!Double.isNaN(then)) table.addView(row(label, then, now));
    }

    /** "label   rate   change to now"; the change is left empty when it is unknown. */
    private View row(String label, double then, double now) {
        LinearLayout r = new LinearLayout(activity);
        r.setPadding(0, Ui.dp(activity, 3), 0, Ui.dp(activity, 3));
        // Weights of 1.4 : 1 : 1 give the label the widest column.
        r.addView(Ui.text(activity, label, 14, Ui.TEXT, false), Ui.lp(0, WRAP_CONTENT, 1.4f));
        TextView rate = Ui.text(activity, Fmt.rate(then), 14, Ui.TEXT, true);
        rate.setGravity(Gravity.END);
        r.addView(rate, Ui.lp(0, WRAP_CONTENT, 1));
        // Fraction, as in the list: now 1.10 against 1.00 then gives +10 %.
        double c = now / then - 1;
        // A NaN on either side gives NaN, which Fmt.change prints as empty text and changeColor as
        // dim.
        TextView ch = Ui.text(activity, Fmt.change(c), 13, Fmt.changeColor(c), false);
        ch.setGravity(Gravity.END);
        r.addView(ch, Ui.lp(0, WRAP_CONTENT, 1));
        return r;
    }

    private LinearLayout card() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(VERTICAL);
        c.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10),
                Ui.dp(activity, 12), Ui.dp(activity, 10));
        c.setBackground(Ui.round(Ui.CARD, 14, activity));
        return c;
    }

    /**
     * Top margin only, in dp, used between stacked cards.
     */
    private LinearLayout.LayoutParams gap(int topDp) {
        return Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, topDp, 0, 0);
    }

    /** The rate line of one range, scaled to fill the view, with its high and low in the corner. */
    private static final class Chart extends View {
        /**
         * Only ever built with two or more points, because x divides by pts.length - 1.
         */
        private final double[] pts;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chart(Context c, double[] pts) {
            super(c);
            this.pts = pts;
            line.setColor(Ui.LINE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dpFixed(c, 2));
            line.setStrokeJoin(Paint.Join.ROUND);
            label.setColor(Ui.DIM);
            label.setTextSize(Ui.dp(c, 11));
        }

        @Override protected void onDraw(Canvas c) {
            // The high and low map to the top and the bottom of the drawing area.
            double lo = pts[0], hi = pts[0];
            for (double p : pts) { lo = Math.min(lo, p); hi = Math.max(hi, p); }
            // The padding keeps the stroke and the labels inside the rounded card.
            float pad = Ui.dp(getContext(), 12), top = pad + label.getTextSize();
            // w and h are what is left after pad on every side and the label band on top.
            float w = getWidth() - 2 * pad, h = getHeight() - top - pad;
            Path path = new Path();
            for (int i = 0; i < pts.length; i++) {
                // Points are spread evenly: with 30 points, i = 29 lands at pad + w.
                float x = pad + w * i / (pts.length - 1);
                // A flat range has hi == lo; it is drawn across the middle.
                float y = hi == lo ? top + h / 2 : top + (float) (h * (hi - pts[i]) / (hi - lo));
                // y grows downward, so the high sits at top and the low at top + h. With hi 1.2
                // and lo 1.0, a point of 1.1 lands at top + h / 2.
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            c.drawPath(path, line);
            // The baseline at pad plus 0.8 of the text size keeps the label inside the band above
            // the line.
            c.drawText("↑ " + Fmt.rate(hi) + "   ↓ " + Fmt.rate(lo),
                    pad, pad + label.getTextSize() * 0.8f, label);
        }
    }
}
