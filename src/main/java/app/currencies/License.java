/*
 * Shows the terms text in a dark AlertDialog whose single close button only dismisses it; nothing
 * is stored.
 */
package app.currencies;

import android.app.Activity;
import android.app.AlertDialog;

/** The terms of use. */
final class License {

    private License() {}

    static void show(Activity a) {
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.terms)
                .setMessage(R.string.terms_text)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
