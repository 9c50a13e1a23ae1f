/*
 * Drives the payment buttons in the About dialog and checks the Pay helpers directly. Each UI test
 * starts the app with Screens.start and opens About from settings. It then reads what a click
 * leaves behind: a toast, the next started activity or the clipboard.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Support from About through Swish and Vipps/MobilePay, and the rules Pay rests on. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Screens.start sets the static Net.fake and the app fills Rates.current, so both are cleared
     * after every test.
     */
    @After public void tearDown() { Screens.reset(); }

    private static View about(MainActivity a) {
        a.showSettings(true);
        Screens.find(a.settings, "About").performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Registers pkg with an activity named pkg + ".Main" that answers MAIN with LAUNCHER, so a
     * package lookup and a launcher query for pkg both find it.
     */
    private static void install(MainActivity a, String pkg) {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        pm.installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    @Test public void swishButtonWithAndWithoutTheApp() throws Exception {
        MainActivity a = Screens.start();
        View about = about(a);
        Screens.find(about, "contact@example.com");
        Screens.find(about, "Swish").performClick();
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
        // The same dialog view is clicked again after the install, and now it starts an activity
        // instead of showing the toast.
        install(a, Pay.SWISH_PKG);
        Screens.find(about, "Swish").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=Currencies", i.getDataString());
    }

    @Test public void vippsButtonCopiesTheNumberAndStartsTheApp() {
        MainActivity a = Screens.start();
        install(a, "no.dnb.vipps");
        Screens.find(about(a), "Vipps / MobilePay").performClick();
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("+46701740605", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void numberMessageAndUrlRules() {
        // Spaces and dashes are dropped, and a leading 0, 00 or + all end as the same digits with
        // the country code. A number too short for this shape gives the empty string.
        assertEquals("46701740605", Pay.swishNumber("070-174 06 05"));
        assertEquals("46701740605", Pay.swishNumber("0046 70 174 06 05"));
        assertEquals("46701740605", Pay.swishNumber("+46 70-174 06 05"));
        assertEquals("", Pay.swishNumber("070-174"));
        // The "<" and the smiley fall outside the kept characters and are removed, and the ends
        // are trimmed; longer text is cut to 50 characters.
        assertEquals("Tack! 3", Pay.cleanMessage(" Tack! <3 ☺"));
        assertEquals(50, Pay.cleanMessage("a".repeat(60)).length());
        // The number is normalised in the same way, and the message is percent-encoded as UTF-8,
        // with a space as %20.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=Hej%20d%C3%A5",
                Pay.swishUrl("0701740605", "Hej då"));
    }
}
