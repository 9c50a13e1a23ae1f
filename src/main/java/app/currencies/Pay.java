/*
 * Validates and normalizes configured phone numbers and hands them to external payment apps. Raw
 * numbers from Cfg pass through swishNumber, which the URL builders, the availability checks and
 * both open methods reuse. A number that fails there makes the matching availability check false
 * and the open method return 2. openSwish fires a deep link pinned to one package, while openVipps
 * copies the number to the clipboard and launches the first installed app from a list. All members
 * are static and share no mutable state.
 */
package app.currencies;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {}

    /**
     * Keeps only digits, then rewrites a 0046 or leading 0 prefix to 46; anything not 46 plus 8 to
     * 10 digits becomes empty. Example: "070-123 45 67" gives 0701234567, then 46701234567, which
     * matches.
     */
    static String swishNumber(String s) {
        if (s == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
            if (Character.isDigit(s.charAt(i))) d.append(s.charAt(i));
        String n = d.toString();
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /**
     * Accepts exactly the numbers swishNumber accepts and prefixes them with a plus sign, so empty
     * input stays empty.
     */
    static String vippsNumber(String s) {
        String n = swishNumber(s);
        return n.isEmpty() ? "" : "+" + n;
    }

    static String cleanMessage(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // The length check stops at 50 kept characters, and the trim afterwards can shorten the
        // result further; characters outside letters, digits and the listed punctuation are
        // dropped.
        for (int i = 0; i < s.length() && b.length() < 50; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    static String swishUrl(String raw, String message) {
        String n = swishNumber(raw);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Uri.encode percent-encodes the message so spaces and punctuation cannot break the query
        // string.
        return "https://app.swish.nu/1/p/sw/?sw=" + n + (msg.isEmpty() ? ""
                : "&msg=" + Uri.encode(msg));
    }

    static String swishDataUrl(String raw, String message) {
        String n = swishNumber(raw);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Payee and message are both marked not editable, and the whole JSON text is
        // percent-encoded as the data parameter.
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n
                + "\",\"editable\":false}"
                + (msg.isEmpty() ? ""
                        : ",\"message\":{\"value\":\""
                                + msg.replace("\\", "").replace("\"", "")
                                + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** 0=opened, 1=not installed, 2=invalid/failed */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        // Validity is checked before installation, so an invalid number reports 2 even when the
        // app is absent.
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // Tries the web link first and falls back to the data link; both are pinned to SWISH_PKG
        // and the first that starts wins.
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        return 2;
    }

    /** Copies the number to the clipboard and launches the first installed app. 0=opened, 1=not installed, 2=invalid/failed */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        // Array order decides which app is used when several are installed.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // Copies before launching so the number is already on the clipboard when the other app
        // opens.
        copySensitive(a, number);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager)
                c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // The sensitive-content flag exists only from API 33; older versions get a plain clip with
        // an empty label.
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle p = new PersistableBundle();
            p.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(p);
        }
        cm.setPrimaryClip(clip);
    }
}
