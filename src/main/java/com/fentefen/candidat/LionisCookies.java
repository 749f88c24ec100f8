/*
 * Collects the WebView's session cookies for the portal into a single "name=value; name=value"
 * header and stores it in private preferences so background polling can send requests as the
 * logged-in parent or trainer. capture is called by the activity after each page load, during its
 * polling loop and on pause. load returns the stored header first, and otherwise the live cookie
 * store's cookies for the site root.
 */
package com.fentefen.candidat;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Cookies de session (parent/formateur) pour le polling en arrière-plan. */
final class LionisCookies {

    private static final String PREFS = "lionis_push";
    private static final String KEY = "cookie_header";

    private LionisCookies() {}

    static void capture(Context ctx) {
        CookieManager cm = CookieManager.getInstance();
        try {
            // Flushing first persists cookies set by the latest page; any failure is ignored so
            // the in-memory cookies are still read.
            cm.flush();
        } catch (Exception ignored) {}

        // Cookies can be scoped to a path, so each known page path is queried separately and merge
        // folds the results into one entry per cookie name.
        String merged = merge(
            cm.getCookie("https://campus-portal.example"),
            cm.getCookie("https://campus-portal.example/"),
            cm.getCookie("https://campus-portal.example/app_start.php"),
            cm.getCookie("https://campus-portal.example/app_push_poll.php"),
            cm.getCookie("https://campus-portal.example/index.html"),
            cm.getCookie("https://campus-portal.example/candidats.html"),
            cm.getCookie("https://campus-portal.example/formateur/"),
            cm.getCookie("https://campus-portal.example/formateur/dash.html"),
            cm.getCookie("https://campus-portal.example/parent/"),
            cm.getCookie("https://campus-portal.example/parent/dashboard.html"),
            cm.getCookie("https://www.campus-portal.example/")
        );
        // When no cookie was found, the previously saved header is kept instead of being
        // overwritten with an empty one.
        if (merged.isEmpty()) return;

        ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, merged)
            .apply();
    }

    static String load(Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY, "");
        if (saved != null && !saved.isEmpty()) return saved;
        try {
            String live = CookieManager.getInstance().getCookie("https://campus-portal.example");
            return live != null ? live : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits each part on ';' and keeps one value per name; a later duplicate overwrites the value
     * but keeps the first position, so "a=1; b=2" then "b=3" gives "a=1; b=3". Pieces with no '='
     * or starting with '=' are skipped, and values may contain '=' because only the first one
     * splits.
     */
    private static String merge(String... parts) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            for (String bit : part.split(";")) {
                String b = bit.trim();
                int eq = b.indexOf('=');
                if (eq <= 0) continue;
                map.put(b.substring(0, eq).trim(), b.substring(eq + 1).trim());
            }
        }
        if (map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
