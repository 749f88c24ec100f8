/*
 * Sends one GET to the poll endpoint with the saved session cookie, then compares the JSON reply
 * with counters kept in the "lionis_push" preferences to decide which notifications to post. run
 * handles, in order, the role check, a first-poll baseline, unread messages, and then either
 * exercise answers for the "formateur" role or documents for any other role. Every check writes
 * the new values back, so each poll compares against the one before. runAsync runs all of this on
 * its own thread and discards every error.
 */
package com.fentefen.candidat;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class LionisPoll {

    private static final String PREFS = "lionis_push";
    private static final String POLL_URL = "https://campus-portal.example/app_push_poll.php";

    private LionisPoll() {}

    /**
     * The application context keeps the thread from holding on to an activity; network and JSON
     * errors are swallowed.
     */
    static void runAsync(Context ctx) {
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                run(app);
            } catch (Exception ignored) {
                // silencieux
            }
        }, "lionis-poll").start();
    }

    static void run(Context ctx) throws Exception {
        String cookie = LionisCookies.load(ctx);
        // Without a session cookie the server could not identify the user, so no request is made.
        if (cookie.isEmpty()) return;

        HttpURLConnection conn = (HttpURLConnection) new URL(POLL_URL).openConnection();
        conn.setInstanceFollowRedirects(true);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Cookie", cookie);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "LionisApp/1.8");
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);

        int code = conn.getResponseCode();
        // For 400 and above the error body is read instead, so it still reaches the JSON parsing
        // and res check below.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            conn.disconnect();
            return;
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        conn.disconnect();

        JSONObject json = new JSONObject(sb.toString());
        // Any reply without res equal to 1 leaves every stored counter unchanged.
        if (json.optInt("res", 0) != 1) return;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String role = json.optString("role", "parent");
        String lastRole = prefs.getString("role", "");
        // A missing role counts as "parent". A role change clears "inited", so the next block
        // rebaselines the counters instead of comparing them with another account's values.
        if (!role.equals(lastRole)) {
            prefs.edit().putString("role", role).putBoolean("inited", false).apply();
        }

        int unread = json.optInt("unread_messages", 0);
        int lastUnread = prefs.getInt("last_unread", 0);

        int docs = json.optInt("docs_count", 0);
        String docsStamp = json.optString("docs_stamp", "");
        int lastDocs = prefs.getInt("last_docs_count", 0);
        String lastDocsStamp = prefs.getString("last_docs_stamp", "");

        int exo = json.optInt("exo_count", 0);
        String exoStamp = json.optString("exo_stamp", "");
        int lastExo = prefs.getInt("last_exo_count", 0);
        String lastExoStamp = prefs.getString("last_exo_stamp", "");

        // On the first poll, and after a role change, the document and exercise counters are set
        // to the current values so existing items do not notify. lastUnread is set to 0, so
        // messages already unread notify once: a first reply with unread 3 and docs_count 5 gives
        // one "Nouveaux messages" notification and no document one.
        if (!prefs.getBoolean("inited", false)) {
            lastUnread = 0;
            lastDocs = docs;
            lastDocsStamp = docsStamp;
            lastExo = exo;
            lastExoStamp = exoStamp;
            prefs.edit()
                .putBoolean("inited", true)
                .putInt("last_docs_count", docs)
                .putString("last_docs_stamp", docsStamp)
                .putInt("last_exo_count", exo)
                .putString("last_exo_stamp", exoStamp)
                .apply();
        }

        // Notifies only when the unread count rises: 2 then 3 notifies, 3 then 1 does not, and
        // because 1 is stored, a later 2 notifies again.
        if (unread > lastUnread && unread > 0) {
            String preview = json.optString("message_preview", "");
            String body = preview.isEmpty()
                ? (unread == 1 ? "Vous avez un nouveau message." : unread + " nouveaux messages.")
                : preview;
            // A URL sent by the server wins; otherwise the messages page of the current role is
            // used.
            String msgUrl = json.optString("message_url",
                "formateur".equals(role)
                    ? "https://campus-portal.example/formateur/messages.html"
                    : "https://campus-portal.example/parent/messages.html");
            LionisNotifier.show(
                ctx,
                LionisNotifier.ID_MESSAGE,
                unread > 1 ? "Nouveaux messages" : "Nouveau message",
                body,
                msgUrl
            );
        }
        // Stored even when nothing was posted, so drops in the count become the new baseline.
        prefs.edit().putInt("last_unread", unread).apply();

        // Only one feed is checked per poll, so the other feed's stored counters stay as they
        // were.
        if ("formateur".equals(role)) {
            notifyExo(ctx, prefs, json, exo, exoStamp, lastExo, lastExoStamp);
        } else {
            notifyDocs(ctx, prefs, json, docs, docsStamp, lastDocs, lastDocsStamp);
        }
    }

    private static void notifyDocs(Context ctx, SharedPreferences prefs, JSONObject json,
            int docs, String stamp, int lastDocs, String lastStamp) {
        // Stamps are compared as plain strings, so they must sort alphabetically in time order; an
        // empty stamp never counts as newer. A notification needs a positive count plus either a
        // later stamp or a larger count, so count 4 with stamp moving from "b" to "c" notifies.
        boolean newer = stamp.length() > 0 && stamp.compareTo(lastStamp) > 0;
        if (docs > 0 && (newer || docs > lastDocs)) {
            String preview = json.optString("docs_preview", "");
            String body = preview.isEmpty()
                ? "Un formateur a publié un document."
                : "Document publié : " + preview;
            LionisNotifier.show(ctx, LionisNotifier.ID_DOCUMENT,
                "Nouveau document", body,
                json.optString("docs_url", "https://campus-portal.example/parent/dashboard.html"));
        }
        // Written even when the count fell, so a later rise from that lower value notifies again.
        prefs.edit()
            .putInt("last_docs_count", docs)
            .putString("last_docs_stamp", stamp)
            .apply();
    }

    private static void notifyExo(Context ctx, SharedPreferences prefs, JSONObject json,
            int exo, String stamp, int lastExo, String lastStamp) {
        // Same rule as for documents, but posted under ID_EXO so it never replaces the message
        // notification.
        boolean newer = stamp.length() > 0 && stamp.compareTo(lastStamp) > 0;
        if (exo > 0 && (newer || exo > lastExo)) {
            String preview = json.optString("exo_preview", "");
            String body = preview.isEmpty()
                ? "Un candidat a déposé une réponse d’exercice."
                : "Réponses exercices : " + preview;
            LionisNotifier.show(ctx, LionisNotifier.ID_EXO,
                "Réponses d’exercices", body,
                json.optString("exo_url", "https://campus-portal.example/formateur/dash.html"));
        }
        prefs.edit()
            .putInt("last_exo_count", exo)
            .putString("last_exo_stamp", stamp)
            .apply();
    }
}
