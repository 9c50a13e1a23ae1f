/*
 * Builds the about dialog in code: a centred column with the emoji, name, version and tagline, a
 * selectable contact address, and up to two payment buttons. Each button is added only when Pay
 * reports that its payee is available. A tap passes the int that Pay's open call returns to tell,
 * which stays silent on 0 and shows a short toast otherwise. The column goes into a dark
 * AlertDialog whose close button only dismisses it.
 */
package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about dialog: the app, its contact and the support buttons. */
final class About {

    private About() {}

    static void show(Activity a, String emoji, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 16), Ui.dp(a, 20), Ui.dp(a, 8));
        col.addView(Ui.text(a, emoji, 40, Ui.TEXT, false));
        col.addView(Ui.text(a, name, 22, Ui.TEXT, true));
        col.addView(Ui.text(a, version, 13, Ui.DIM, false));
        TextView tag = Ui.text(a, tagline, 14, Ui.TEXT, false);
        tag.setGravity(Gravity.CENTER);
        // The 10 dp top margin sets the tagline apart from the version line; the payment buttons
        // use 14 and 8 dp the same way.
        col.addView(tag, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
        TextView mail = Ui.text(a, a.getString(R.string.contact_email), 14, Ui.ACCENT, false);
        // Selectable so the address can be copied from the dialog.
        mail.setTextIsSelectable(true);
        col.addView(mail, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 10, 0, 0));
        // Only payees that the publisher has set get a button.
        if (Pay.swishAvailable())
            col.addView(Ui.button(a, a.getString(R.string.pay_swish), Ui.BTN, Ui.TEXT,
                    v -> tell(a, Pay.openSwish(a, name))),
                    Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        // Checked apart from the first button, so either, both or neither may show.
        if (Pay.vippsAvailable())
            col.addView(Ui.button(a, a.getString(R.string.pay_vipps), Ui.BTN, Ui.TEXT,
                    v -> tell(a, Pay.openVipps(a))),
                    Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.about)
                .setView(col)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Says why a payment app did not open: 1 not installed, 2 could not open. */
    private static void tell(Activity a, int result) {
        // 0 gives no toast, and any value other than 1, not only 2, gets the failure text.
        if (result == 0) return;
        Toast.makeText(a, result == 1 ? R.string.pay_missing : R.string.pay_failed,
                Toast.LENGTH_SHORT).show();
    }
}
