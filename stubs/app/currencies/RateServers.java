/*
 * Answers requests from local table files, reread on each request and chosen by the stubs.ecb,
 * stubs.cbr and stubs.releases properties. Unlike the real services, its answers change only when
 * those files do, and any URL outside the three prefixes fails with an IOException.
 */
package app.currencies;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not part of the app: answers the servers that these machines cannot reach (the
 * Frankfurter API, the Bank of Russia and F-Droid's package API) through the app's own seam
 * {@link Net.Fake}, from data files in stubs/. The system properties stubs.ecb, stubs.cbr and
 * stubs.releases name other files; they are read on every request. A missing file or an unknown
 * URL throws, as a dead server would.
 */
public final class RateServers implements Net.Fake {

    static final String FDROID = "https://f-droid.org/api/v1/packages/";
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter CBR_DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String get(String url) throws IOException {
        if (url.startsWith(Rates.ECB_BASE)) return ecb(url);
        if (url.startsWith(Rates.CBR_URL.substring(0, Rates.CBR_URL.indexOf('?')))) return cbr(url);
        if (url.startsWith(FDROID)) return releases(url.substring(FDROID.length()));
        throw new IOException("unknown host: " + url);
    }

    private static List<String> table(String property, String file) throws IOException {
        List<String> lines = Files.readAllLines(
                Paths.get(System.getProperty(property, file)), StandardCharsets.UTF_8);
        lines.removeIf(l -> l.isBlank() || l.startsWith("#"));
        return lines;
    }

    /** Frankfurter's range JSON: every bank day of the table from the requested date on. */
    private static String ecb(String url) throws IOException {
        // Only the start date before the two dots is read, so every later row comes back, even
        // where the Frankfurter API would stop at a given end date.
        String from = url.substring(Rates.ECB_BASE.length(), url.indexOf(".."));
        List<String> lines = table("stubs.ecb", "stubs/ecb.txt");
        String[] codes = lines.get(0).split("\\s+");
        try {
            JSONObject rates = new JSONObject();
            String first = null, last = null;
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split("\\s+");
                if (cells[0].compareTo(from) < 0) continue;
                JSONObject day = new JSONObject();
                for (int i = 1; i < cells.length; i++) day.put(codes[i], Double.parseDouble(cells[i]));
                rates.put(cells[0], day);
                if (first == null) first = cells[0];
                last = cells[0];
            }
            return new JSONObject().put("amount", 1.0).put("base", "EUR")
                    .put("start_date", first == null ? from : first)
                    .put("end_date", last == null ? from : last)
                    .put("rates", rates).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The Bank of Russia's XML: one record for each day of the table between the two dates. */
    private static String cbr(String url) throws IOException {
        LocalDate from = LocalDate.parse(param(url, "date_req1"), DMY);
        LocalDate to = LocalDate.parse(param(url, "date_req2"), DMY);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"
                + "<ValCurs ID=\"R01239\" name=\"Foreign Currency Market Dynamic\">");
        for (String line : table("stubs.cbr", "stubs/cbr.txt")) {
            String[] cells = line.split("\\s+");
            LocalDate day = LocalDate.parse(cells[0]);
            if (day.isBefore(from) || day.isAfter(to)) continue;
            xml.append("<Record Date=\"").append(day.format(CBR_DAY))
                    .append("\" Id=\"R01239\"><Nominal>1</Nominal><Value>")
                    .append(cells[1].replace('.', ',')).append("</Value></Record>");
        }
        return xml.append("</ValCurs>").toString();
    }

    private static String param(String url, String name) throws IOException {
        for (String p : url.substring(url.indexOf('?') + 1).split("&"))
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        throw new IOException("HTTP 400");
    }

    /** F-Droid's package JSON from the release list, for its own package only. */
    private static String releases(String pkg) throws IOException {
        String json = String.join("\n", table("stubs.releases", "stubs/releases.json"));
        try {
            if (!new JSONObject(json).getString("packageName").equals(pkg))
                throw new IOException("HTTP 404");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return json;
    }
}
