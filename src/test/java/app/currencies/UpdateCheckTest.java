/*
 * Checks the update check and the update receiver under Robolectric. Release lists come through
 * Net.fake from the file named by stubs.releases, so changing that property changes the next
 * check's answer. The settings row and the dialog both show the result next to the installed
 * version name and code.
 */
package app.currencies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check against the stand-in's release list, and the receiver after an update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @After public void tearDown() {
        // The property is global to the JVM, so it is cleared to restore the default release list.
        System.clearProperty("stubs.releases");
        Screens.reset();
    }

    /**
     * Each start builds a fresh activity with the settings screen shown.
     */
    private static MainActivity start() {
        MainActivity a = Screens.start();
        a.showSettings(true);
        return a;
    }

    private static String status(MainActivity a) {
        // The row is found by its current label, so this still works after the label has changed;
        // settle waits for the check before the dialog is read.
        Screens.find(a.settings, UpdateCheck.label(a) + " · 1.0 (1)").performClick();
        Screens.settle(a);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void checksOnceADayAndSaysWhatItFound() throws Exception {
        MainActivity a = start();
        Screens.find(a.settings, "Up to date · 1.0 (1)");
        Path newer = Files.createTempFile("releases", ".json");
        Files.writeString(newer, "{\"packageName\":\"app.currencies\",\"suggestedVersionCode\":2,"
                + "\"packages\":[{\"versionName\":\"1.1\",\"versionCode\":2},"
                + "{\"versionName\":\"1.0\",\"versionCode\":1}]}");
        System.setProperty("stubs.releases", newer.toString());
        // A new activity on the same day still shows the earlier result, because the check runs at
        // most once a day; only the click checks again.
        a = start();
        Screens.find(a.settings, "Up to date · 1.0 (1)");
        assertEquals("Update available: 1.1\n1.0 (1)", status(a));
        Screens.find(a.settings, "Update available: 1.1 · 1.0 (1)");
        // A missing file makes the request throw, which the dialog reports as a failed check.
        System.setProperty("stubs.releases", "stubs/missing.json");
        assertEquals("Update check failed\n1.0 (1)", status(a));
    }

    @Test public void receiverPostsANotificationAfterReplacement() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A boot broadcast posts nothing; only a package replacement posts the notification with
        // the new version.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updated to 1.0 (1)", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }
}
