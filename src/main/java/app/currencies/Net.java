/*
 * Fetches a URL and returns its body as a UTF-8 string. If a replacement downloader is installed
 * in fake, it handles the request instead and no connection is opened. Non-200 answers and bodies
 * over the size cap throw IOException. The connection is disconnected on every path through the
 * finally block.
 */
package app.currencies;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Downloads with plain HttpURLConnection (no libraries). */
final class Net {

    /** Replaceable downloader: returns the body or throws. */
    interface Fake { String get(String url) throws IOException; }
    /**
     * Volatile so a replacement set on one thread is seen by the thread that downloads; get()
     * reads it once into a local.
     */
    static volatile Fake fake;

    private Net() {}

    static String get(String url) throws IOException {
        Fake f = fake;
        if (f != null) return f.get(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts are in milliseconds: 8 s to connect, 12 s between reads.
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "Currencies-app/1 (Android)");
            c.setRequestProperty("Accept", "application/json, text/xml, */*");
            int code = c.getResponseCode();
            // Any status other than 200 fails with the code in the message, e.g. "HTTP 404".
            if (code != 200) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // 4 << 20 is 4,194,304 bytes; the check runs after each chunk, so the read
                    // stops once the cap is passed.
                    if (out.size() > 4 << 20) throw new IOException("answer too big");
                }
                // Decoded as UTF-8 regardless of any charset the server declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
