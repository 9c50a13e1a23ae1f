package app.currencies;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.LocalDate;
import java.util.List;

/** Entry point. Assembles the screens and loads the rates. */
public class MainActivity extends Activity {

    /** Currency chosen in a picker. */
    interface CurrencyChoice { void chosen(String code); }

    ListScreen list;
    DetailScreen detail;
    TravelScreen travel;
    SettingsScreen settings;

    private FrameLayout root;
    private volatile boolean loading;
    private volatile String error = "";
    private boolean wide;        // wide tablet: list and detail side by side
    private boolean detailOpen;  // phone: is the detail screen on top

    // ---- lifecycle ---------------------------------------------------------

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        createViews();
        build();
        registerBackGesture();
        loadData();
        // Only on a fresh start; after recreation the saved state is kept instead of jumping to
        // travel.
        if (saved == null && Store.startOnTravel(this)) showTravel(true);
    }

    @Override protected void onPause() {
        super.onPause();
        // onPause is the last callback that is always reached, so the typed travel amount is
        // stored here.
        if (travel != null) travel.save();   // never lose a typed amount
    }

    @Override protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Before the first load finishes, loadData() starts the refresh itself.
        if (Rates.current != null) refreshData(false);  // update only if the data is stale
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        build();     // orientation or size changed -> rebuild the layout
    }

    // ---- accessors for the screens -----------------------------------------

    boolean loading() { return loading; }
    String error() { return error; }

    /** True when the layout should be a tablet one, by the chosen size or the display. */
    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        // Automatic mode: a smallest width of 600dp or more counts as a tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- layout ------------------------------------------------------------

    /** Create the screens once; they are re-attached when the layout is rebuilt. */
    private void createViews() {
        // Set before the screens are built, since their text sizes read Ui.scale. It is not reset
        // when build() runs again.
        Ui.scale = isTablet() ? 1.15f : 1f;   // a bit larger text on tablets
        list = new ListScreen(this);
        detail = new DetailScreen(this);
        travel = new TravelScreen(this);
        travel.setVisibility(View.GONE);
        settings = new SettingsScreen(this);
        settings.setVisibility(View.GONE);
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    void build() {
        // Visibility is read before detaching, because the same screen objects are reattached
        // below.
        boolean settingsOpen = settings.getVisibility() == View.VISIBLE;
        boolean travelOpen = travel.getVisibility() == View.VISIBLE;
        // A view can have only one parent; adding it to the new root without detaching would
        // throw.
        detach(list); detach(detail); detach(travel); detach(settings);

        // Both conditions are needed, so a tablet narrower than 720dp keeps the phone layout.
        wide = isTablet()
                && getResources().getConfiguration().screenWidthDp >= 720;

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Keep content off the system bars, the display cutout and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Consumed here so the child screens do not add the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // The new root has not received insets yet; this asks for them so the padding applies now.
        ViewCompat.requestApplyInsets(root);

        if (wide) {
            LinearLayout main = new LinearLayout(this);
            main.addView(list, new LinearLayout.LayoutParams(0, MATCH_PARENT, 4));
            main.addView(detail, new LinearLayout.LayoutParams(0, MATCH_PARENT, 6));
            root.addView(main, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            detail.setVisibility(View.VISIBLE);
        } else {
            root.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            root.addView(detail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // On a phone, detailOpen keeps the detail screen open or closed across rebuilds.
            detail.setVisibility(detailOpen ? View.VISIBLE : View.GONE);
        }
        detail.setInline(wide);

        root.addView(travel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        travel.setVisibility(travelOpen ? View.VISIBLE : View.GONE);
        root.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
        list.refresh();
        travel.refresh();
        if (wide || detailOpen) detail.render();
    }

    // ---- navigation --------------------------------------------------------

    void showSettings(boolean on) {
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) settings.refresh();
    }

    void showTravel(boolean on) {
        if (on) { travel.refresh(); travel.setVisibility(View.VISIBLE); }
        else { travel.leave(); travel.setVisibility(View.GONE); }
    }

    /** Redraw the screens after the pair or the rates changed. */
    void listChanged() { list.refresh(); travel.refresh(); if (wide || detailOpen) detail.render(); }

    /** Set the pair to (from -> code) and show how they convert. */
    void openPair(String code) {
        Store.setPair(this, Store.from(this), code);
        list.refresh();
        detail.render();
        detailOpen = true;
        detail.setVisibility(View.VISIBLE);
    }

    void swap() {
        String f = Store.from(this), t = Store.to(this);
        Store.setPair(this, t, f);
        listChanged();
    }

    /** The amount changed from the list screen. */
    void amountChanged() { if (wide || detailOpen) detail.render(); }

    /** Dialog to pick a currency for "from" or "to"; picking the other side's currency swaps them. */
    void pickCurrency(boolean from) {
        chooseCurrency(from ? R.string.pick_from : R.string.pick_to, code -> {
            String f = Store.from(this), t = Store.to(this);
            // Choosing the other side's currency swaps the pair. From EUR to USD, picking USD as
            // "from" gives USD to EUR.
            if (from) Store.setPair(this, code, code.equals(t) ? f : t);
            else Store.setPair(this, code.equals(f) ? t : f, code);
            listChanged();
        });
    }

    /** Dialog listing every currency that has rates. */
    void chooseCurrency(int titleRes, CurrencyChoice then) {
        Rates.Data d = Rates.current;
        if (d == null) { Toast.makeText(this, R.string.no_rates, Toast.LENGTH_SHORT).show(); return; }
        List<String> all = d.ordered("");
        CharSequence[] items = new CharSequence[all.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = Fmt.flag(all.get(i)) + "  " + all.get(i) + "  ·  " + Fmt.name(all.get(i));
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(titleRes)
                .setItems(items, (dlg, idx) -> then.chosen(all.get(idx)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- data --------------------------------------------------------------

    /** Load the stored data first, then refresh if needed. */
    private void loadData() {
        loading = true;
        Context app = getApplicationContext();
        Lib.BG.execute(() -> {
            // Reads from storage only when nothing is in memory yet.
            if (Rates.current == null) Rates.current = Rates.load(app);
            Lib.MAIN.post(() -> {
                // Cleared before the destroyed check so the flag is not left set.
                loading = false;
                if (isDestroyed()) return;   // the screen can be gone already
                listChanged();
                refreshData(false);
            });
        });
    }

    void refreshData(boolean force) { refreshData(force, false); }

    /** Download fresh data; if already in progress, do nothing. Show the result. */
    void refreshData(boolean force, boolean full) {
        Rates.Data d = Rates.current;
        // Skips only while a load runs and data exists. During the first load with no data, a
        // refresh may still start.
        if (loading && Rates.current != null) return;         // already in progress
        if (!force && d != null && d.isFresh(
                System.currentTimeMillis(), (int) LocalDate.now().toEpochDay())) return;
        loading = true;
        // Redraws so the status line shows "updating".
        list.refresh();
        Context app = getApplicationContext();
        Lib.BG.execute(() -> {
            String err = Rates.update(app, full);
            Lib.MAIN.post(() -> {
                loading = false;
                error = err;
                if (isDestroyed()) return;
                listChanged();
                // A failure is reported loudly only when the user asked.
                if (force && !err.isEmpty())
                    Toast.makeText(this, getString(R.string.update_failed_long, err),
                            Toast.LENGTH_LONG).show();
            });
        });
    }

    // ---- back navigation ---------------------------------------------------

    @Override public void onBackPressed() {
        if (settings.getVisibility() == View.VISIBLE) { showSettings(false); return; }
        if (travel.getVisibility() == View.VISIBLE) { showTravel(false); return; }
        // In the wide layout the detail is always shown, so back falls through to the default.
        if (!wide && detail.getVisibility() == View.VISIBLE) {
            detail.setVisibility(View.GONE);
            detailOpen = false;
            return;
        }
        super.onBackPressed();
    }

    private void registerBackGesture() {
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the back gesture goes through this dispatcher; it is routed to the same
            // handler.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }
}
