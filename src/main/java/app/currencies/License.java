package app.currencies;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

/** The terms of use. */
final class License {

    private License() {}

    static void show(Activity a) {
        TextView tv = Ui.text(a, a.getString(R.string.terms_text), 14, Ui.TEXT, false);
        tv.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.terms)
                .setView(sv)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
