package com.fentefen.candidat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start under Robolectric, the app's host here; not part of the test run. It does what the
 * launcher and the WebView do on a phone: stores the session cookie the portal set (system property
 * session_cookie), starts MainActivity from a launcher intent (open_url as its extra, if given), lets
 * 45 s of virtual time pass, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String cookie = System.getProperty("session_cookie", "");
        if (!cookie.isEmpty()) {
            CookieManager.getInstance().setCookie("https://campus-portal.example/", cookie);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        String openUrl = System.getProperty("open_url", "");
        if (!openUrl.isEmpty()) launch.putExtra(MainActivity.EXTRA_OPEN_URL, openUrl);

        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch)) {
            MainActivity activity = app.setup().get();
            for (int s = 0; s < 45; s++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // The polls are real threads: wait for each before the clock moves on.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().equals("lionis-poll")) t.join(15000);
                }
            }
            WebView web = activity.findViewById(R.id.lionis_web);
            View splash = activity.findViewById(R.id.lionis_splash);
            System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("Splash gone: " + (splash.getVisibility() == View.GONE));
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " | opens " + shadowOf(n.contentIntent).getSavedIntent()
                                .getStringExtra(MainActivity.EXTRA_OPEN_URL));
            }
        }
    }
}
