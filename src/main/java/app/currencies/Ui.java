/*
 * Supplies the palette and small factories that build the dark interface in code. dp() multiplies
 * by the global scale, so text, padding and margins grow together, while dpFixed() leaves corner
 * radii, strokes and width caps unscaled. pressable() is the shared base: it puts a rounded fill
 * under a ripple, and text, button, chip and iconButton build on it.
 */
package app.currencies;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Programmatic dark UI (no XML layouts). */
final class Ui {

    private Ui() {}

    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#FFB300");
    static final int UP = Color.parseColor("#4CD98A");
    static final int DOWN = Color.parseColor("#FF7A7A");
    static final int TINT1 = Color.parseColor("#15301F");
    static final int TINT2 = Color.parseColor("#17482B");
    static final int LINE = Color.parseColor("#4FC3F7");

    /** Multiplier applied to text sizes and to sizes from {@link #dp};
     *  {@link #dpFixed} ignores it. */
    static float scale = 1f;

    /**
     * Example: scale 1.2, v 10 and density 2 give round(24) = 24 px.
     */
    static int dp(Context c, float v) {
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }

    /** Unscaled dp, for corner radii, strokes and width caps. */
    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Radii use dpFixed, so corners keep their size whatever the scale.
        d.setCornerRadius(dpFixed(c, radius));
        return d;
    }

    static GradientDrawable outlined(int fill, int stroke, float radius, Context c) {
        GradientDrawable d = round(fill, radius, c);
        // The 2dp outline is not scaled either.
        d.setStroke(dpFixed(c, 2), stroke);
        return d;
    }

    static View pressable(View v, int fill, float radius, Context c) {
        // With no mask layer, the ripple is clipped to the rounded fill beneath it.
        v.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(fill, radius, c), null));
        // Makes the view clickable so the ripple's pressed state shows.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // setTextSize takes sp here, multiplied by the global scale.
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        // Keeps the current typeface and only adds bold.
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int tp, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins pass through dp, so they grow with the scale as well.
        p.setMargins(dp(c, l), dp(c, tp), dp(c, r), dp(c, b));
        return p;
    }

    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener cb) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // Minimum tap-target height.
        t.setMinHeight(dp(c, 44));
        pressable(t, bg, 10, c);
        t.setOnClickListener(cb);
        return t;
    }

    /** Tinted icon. */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        // SRC_IN replaces the icon's colours with the given one while keeping its alpha shape.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** Square icon button with a rounded ripple and a 44dp touch target. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener cb) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        // A fill of 0 is fully transparent, so only the ripple shows when pressed.
        pressable(l, 0, 22, c);
        l.setOnClickListener(cb);
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** A selectable chip (tab or choice) — accent when active. */
    static TextView chip(Context c, CharSequence label, boolean active, View.OnClickListener cb) {
        // An active chip has bold black text on the accent fill; an inactive one has normal text
        // on the button colour.
        TextView t = text(c, label, 14, active ? Color.BLACK : TEXT, active);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, active ? ACCENT : BTN, 20, c);
        t.setOnClickListener(cb);
        return t;
    }
}
