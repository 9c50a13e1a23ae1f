/*
 * Checks the package index for a newer build and keeps the outcome in the private update
 * preferences: state, name, and the time of the last automatic check. status and auto both go
 * through run. run makes the blocking network call on Lib.BG, stores the outcome, then goes back
 * to the main thread to refresh Settings and perhaps show the dialog. label and dialog only read
 * what is stored. afterReplaced clears the preferences after an update, so the next auto runs at
 * once and label falls back to upd_none.
 */
package app.currencies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/** Update check against F-Droid's package API: the app is shipped outside a store. */
final class UpdateCheck {

    /** Icon of the notification after an update; UpdateReceiver sets it. */
    static int SMALL_ICON = R.drawable.ic_refresh;

    static final String API = "https://f-droid.org/api/v1/packages/";
    static final String PAGE = "https://f-droid.org/packages/";
    /**
     * 86,400,000 ms, the least gap between automatic checks.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;
    /**
     * Values of the stored state key. Anything else, including the empty default, reads as never
     * checked.
     */
    private static final String CURRENT = "current", NEWER = "newer", FAILED = "failed";
    private static final String CHANNEL = "updates";

    private UpdateCheck() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    private static PackageInfo installed(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    /** The installed version name and code, e.g. "1.0 (1)". */
    static String versionLine(Context c) {
        try {
            PackageInfo p = installed(c);
            return c.getString(R.string.upd_version, p.versionName, p.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The outcome of the last check. */
    static String label(Context c) {
        SharedPreferences p = prefs(c);
        String state = p.getString("state", "");
        if (state.equals(CURRENT)) return c.getString(R.string.upd_current);
        if (state.equals(NEWER)) return c.getString(R.string.upd_newer, p.getString("name", ""));
        if (state.equals(FAILED)) return c.getString(R.string.upd_failed);
        return c.getString(R.string.upd_none);
    }

    /** Blocking: the suggested version's name when it is newer than the installed one, else "". */
    private static String check(Context c) throws Exception {
        // Throws on network or JSON errors, and run turns any exception into FAILED. Only the
        // suggested code is compared, so an installed build higher than the suggested one reads as
        // current.
        JSONObject o = new JSONObject(Net.get(API + c.getPackageName()));
        long suggested = o.getLong("suggestedVersionCode");
        if (suggested <= installed(c).getLongVersionCode()) return "";
        JSONArray packages = o.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            if (p.getLong("versionCode") == suggested) return p.getString("versionName");
        }
        // A suggested code without its release entry still counts as newer.
        return String.valueOf(suggested);
    }

    /** The Settings button: checks now and shows the outcome in a dialog. */
    static void status(Activity a) { run(a, true); }

    /** On start: checks at most once a day and speaks only when a newer version exists. */
    static void auto(Activity a) {
        SharedPreferences p = prefs(a);
        long now = System.currentTimeMillis();
        // Less than a day since the stored time means no check. A clock set back also skips,
        // because the difference goes negative.
        if (now - p.getLong("checked", 0) < DAY_MS) return;
        // Stored before the check runs, so a second start while it runs does not check again.
        p.edit().putLong("checked", now).apply();
        run(a, false);
    }

    private static void run(Activity a, boolean loud) {
        // The background task uses the application context for prefs and the package lookup; the
        // activity a is touched only in the posted block.
        Context app = a.getApplicationContext();
        Lib.BG.execute(() -> {
            String state, name = "";
            try {
                name = check(app);
                state = name.isEmpty() ? CURRENT : NEWER;
            } catch (Exception e) {
                state = FAILED;
            }
            // Stored before the post, so the refresh and the dialog, which both read label,
            // already see the new outcome.
            prefs(app).edit().putString("state", state).putString("name", name).apply();
            // An automatic run speaks only about a newer version; the button also reports current
            // and failed.
            boolean show = loud || state.equals(NEWER);
            Lib.MAIN.post(() -> {
                // The activity may be gone when the check ends; then nothing is drawn.
                if (a.isDestroyed()) return;
                // The Settings button shows the label, so it is redrawn with the new outcome.
                if (a instanceof MainActivity) ((MainActivity) a).settings.refresh();
                if (show) dialog(a);
            });
        });
    }

    private static void dialog(Activity a) {
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.set_update_title)
                .setMessage(label(a) + "\n" + versionLine(a))
                .setNegativeButton(R.string.close, null);
        // The state is read back from prefs, so the page button matches the stored outcome.
        if (prefs(a).getString("state", "").equals(NEWER)) {
            b.setPositiveButton(R.string.upd_page, (d, w) -> {
                try {
                    // With no app that can open the page, the tap does nothing.
                    a.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(PAGE + a.getPackageName() + "/")));
                } catch (ActivityNotFoundException ignored) {}
            });
        }
        b.show();
    }

    /** After the package was replaced: forgets the old outcome and names the installed version. */
    static void afterReplaced(Context c) {
        // clear() also drops the checked time, so the next start checks again.
        prefs(c).edit().clear().apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel that already exists is allowed, so this can run after every update.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                c.getString(R.string.set_update_title), NotificationManager.IMPORTANCE_LOW));
        // The fixed id 1 replaces an earlier update notice instead of adding another.
        nm.notify(1, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.upd_installed, versionLine(c)))
                .setAutoCancel(true)
                .build());
    }
}
