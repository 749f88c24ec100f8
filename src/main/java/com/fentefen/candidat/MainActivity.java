/*
 * Hosts the portal in a WebView and links it to native features: link filtering, file picking,
 * camera access for the portal's pages, the notification permission, a timed splash screen and a
 * JavaScript bridge that opens video conference links in the external browser. It also keeps
 * session cookies saved for LionisPoll and starts polling three ways: a WorkManager job every 15
 * minutes, PollReceiver.schedule, and a main-thread loop every 20 s while the activity runs. A
 * notification tap brings an EXTRA_OPEN_URL extra, which is loaded only if it starts with the
 * portal's https prefix.
 */
package com.fentefen.candidat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * App native : WebView, notifications, navigation interne, caméra.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Extra key written by LionisNotifier.show and read in safeOpenUrl, both at launch and in
     * onNewIntent.
     */
    static final String EXTRA_OPEN_URL = "open_url";

    private static final String START_URL = "https://campus-portal.example/app_start.php";
    private WebView web;
    private View splash;
    private static final String UA_SUFFIX = " LionisApp/1.8";
    private static final int REQ_CAMERA   = 92;

    /**
     * Last time and URL passed to the external browser, used by openBrowserOnce to drop repeats
     * within 8 s.
     */
    private long lastOpenMs = 0;
    private String lastOpenUrl = "";
    /**
     * Callback of the file chooser the page has open; it must get exactly one value, a result or
     * null, or the page's file input stays waiting.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Web camera request waiting for the answer to the system camera dialog; at most one is kept
     * at a time.
     */
    private PermissionRequest pendingCameraRequest;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The field is cleared before the result is delivered, so a chooser opened
     * from inside the page's callback is not lost.
     */
    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                ValueCallback<Uri[]> cb = fileCallback;
                fileCallback = null;
                if (cb == null) return;
                cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
            });
    private static final long SPLASH_MIN_MS = 900;
    private static final long SPLASH_MAX_MS = 6000;

    /**
     * Taken when the activity object is built, so the splash minimum counts from construction.
     */
    private final long splashShownAt = System.currentTimeMillis();
    private boolean splashHidden;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final long POLL_WHILE_OPEN_MS = 20000;

    /**
     * Captures cookies before each poll so the background thread sends the current session, then
     * reposts itself every 20 s. The removeCallbacks calls in schedulePolling, onResume and
     * onDestroy keep a single loop queued.
     */
    private final Runnable pollWhileOpen = new Runnable() {
        @Override
        public void run() {
            LionisCookies.capture(MainActivity.this);
            LionisPoll.runAsync(MainActivity.this);
            mainHandler.postDelayed(this, POLL_WHILE_OPEN_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.lionis_web);
        splash = findViewById(R.id.lionis_splash);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, and flush writes the cookie settings
        // to storage.
        cookies.setAcceptThirdPartyCookies(web, true);
        cookies.flush();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Adds the same app token that LionisPoll sends as its User-Agent.
        s.setUserAgentString(s.getUserAgentString() + UA_SUFFIX);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        // Exposed to page scripts as window.LionisCandidat, with openVideoconfOnce as its only
        // method.
        web.addJavascriptInterface(new LionisBridge(), "LionisCandidat");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // A chooser still pending is answered with null before being replaced. If no
                // picker app can be launched, the new callback also gets null and false is
                // returned.
                ValueCallback<Uri[]> previous = fileCallback;
                fileCallback = filePathCallback;
                if (previous != null) previous.onReceiveValue(null);
                try {
                    filePicker.launch(fileChooserParams.createIntent());
                    return true;
                } catch (Exception e) {
                    fileCallback = null;
                    if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                    return false;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The permission request is handled on the UI thread, where it changes
                // pendingCameraRequest and can show the system dialog.
                runOnUiThread(() -> handleWebPermission(request));
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads share handleExternal; returning true stops the WebView from
                // loading the link.
                return handleExternal(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleExternal(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Saves the session after every page, which keeps the stored cookie header current
                // for background polls, then strips admin links and hides the splash.
                CookieManager.getInstance().flush();
                LionisCookies.capture(MainActivity.this);
                hideAdminAccess(view);
                hideSplash();
            }
        });

        // Upper limit: the splash goes away after 6 s even if no page ever finishes loading.
        mainHandler.postDelayed(this::hideSplash, SPLASH_MAX_MS);
        // A launch from a notification opens the notification's portal URL; otherwise the start
        // page loads.
        web.loadUrl(safeOpenUrl(getIntent(), START_URL));
        requestNotifPermission();
        schedulePolling();
        LionisNotifier.ensureChannel(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; an empty result means no valid
        // URL, and the current page stays.
        setIntent(intent);
        String url = safeOpenUrl(intent, "");
        if (!url.isEmpty() && web != null) web.loadUrl(url);
    }

    /** Retire de la page les accès à l’administration. */
    private void hideAdminAccess(WebView view) {
        if (view == null) return;
        // Tags the root element with a "lionis-app" class, then removes admin-portal blocks, cards
        // holding admin_login links and cards whose heading contains "Administration". It runs
        // after every finished page.
        String js =
            "(function(){"
            + "document.documentElement.classList.add('lionis-app');"
            + "function drop(n){if(n&&n.parentNode)n.parentNode.removeChild(n);}"
            + "document.querySelectorAll('.lp-portal-admin').forEach(drop);"
            + "document.querySelectorAll('a[href*=\"admin_login\"]').forEach(function(a){"
            + "var c=a.closest('.ft-card,.home-card');drop(c||a);});"
            + "document.querySelectorAll('h4,.ft-toolbar__title').forEach(function(h){"
            + "if(/Administration/i.test(h.textContent||'')){drop(h.closest('.ft-card,.home-card'));}});"
            + "})();";
        view.evaluateJavascript(js, null);
    }

    private static String safeOpenUrl(Intent intent, String fallback) {
        if (intent == null) return fallback;
        String u = intent.getStringExtra(EXTRA_OPEN_URL);
        // The prefix check includes the trailing slash, so only paths on the portal host itself
        // pass; anything else gives the fallback.
        return (u != null && u.startsWith("https://campus-portal.example/")) ? u : fallback;
    }

    private void handleWebPermission(PermissionRequest request) {
        if (request == null) return;
        Uri origin = request.getOrigin();
        String host = (origin != null && origin.getHost() != null)
            ? origin.getHost().toLowerCase() : "";
        // Only https pages on the portal host or its www host may get the camera.
        boolean trustedSite =
            origin != null
            && "https".equalsIgnoreCase(origin.getScheme())
            && (host.equals("campus-portal.example") || host.equals("www.campus-portal.example"));

        boolean wantsCamera = false;
        String[] resources = request.getResources();
        if (resources != null) {
            for (String r : resources) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                    wantsCamera = true;
                    break;
                }
            }
        }

        // Any request not asking for video capture is denied, and when one is granted, only video
        // capture is granted, even if other resources were asked for.
        if (!trustedSite || !wantsCamera) {
            request.deny();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            return;
        }

        // Only one request can wait for the system dialog, so an older waiting one is denied
        // first.
        if (pendingCameraRequest != null) pendingCameraRequest.deny();
        pendingCameraRequest = request;
        ActivityCompat.requestPermissions(
                this,
                new String[]{ Manifest.permission.CAMERA },
                REQ_CAMERA
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        PermissionRequest pending = pendingCameraRequest;
        pendingCameraRequest = null;
        if (pending == null) return;
        // An empty result array, for instance when the dialog was interrupted, is treated as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pending.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } else {
            pending.deny();
        }
    }

    private void requestNotifPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The result for code 91 is not handled in onRequestPermissionsResult; if it is refused,
        // LionisNotifier drops notifications.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 91);
    }

    private void schedulePolling() {
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is the shortest interval WorkManager allows for periodic work; KEEP leaves an
        // existing schedule in place on later launches.
        PeriodicWorkRequest periodic =
                new PeriodicWorkRequest.Builder(
                        PollWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net)
                        .build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork(
                        "lionis-poll",
                        ExistingPeriodicWorkPolicy.KEEP,
                        periodic);
        PollReceiver.schedule(this, 20000);
        // Removing before posting keeps a single loop queued when this runs again; the first poll
        // comes 8 s after launch.
        mainHandler.removeCallbacks(pollWhileOpen);
        mainHandler.postDelayed(pollWhileOpen, 8000);
    }

    private void hideSplash() {
        if (splashHidden || splash == null) return;
        long elapsed = System.currentTimeMillis() - splashShownAt;
        // If called before the minimum, it runs again for the time left: a page that finishes at
        // 300 ms hides the splash at 900 ms. splashHidden stops the fade from starting twice when
        // page loads and the 6 s timer both call this.
        long wait = SPLASH_MIN_MS - elapsed;
        if (wait > 0) {
            mainHandler.postDelayed(this::hideSplash, wait);
            return;
        }
        splashHidden = true;
        splash.animate()
            .alpha(0f)
            .setDuration(280)
            .withEndAction(() -> {
                splash.setVisibility(View.GONE);
                // After the fade, the status bar, navigation bar and window background change to
                // the app's colors.
                getWindow().setStatusBarColor(getResources().getColor(R.color.brand_navy));
                getWindow().setNavigationBarColor(getResources().getColor(R.color.brand_navy));
                getWindow().setBackgroundDrawableResource(R.color.window_dark);
            })
            .start();
    }

    /**
     * Garde la navigation sur le site (admin_login → accueil) ;
     * les pages d’autres hôtes ne sont pas chargées dans la WebView.
     */
    private boolean handleExternal(Uri u) {
        // Returning true means the WebView does not load the URL. Video conference links go to the
        // browser, admin_login paths are sent to the home page's access section, and links to
        // other hosts return true and open nowhere. A null URI returns false, so the WebView loads
        // it.
        if (u == null) return false;
        if (isBrowserOnceUrl(u)) {
            openBrowserOnce(u.toString());
            return true;
        }
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase();
        if (path.contains("/admin_login.html")) {
            if (web != null) web.loadUrl("https://campus-portal.example/index.html#acces");
            return true;
        }
        return !isSiteHost(host);
    }

    private static boolean isSiteHost(String host) {
        // The leading dot lets subdomains match, while a host that only ends with the same letters
        // without the dot does not.
        return host.equals("campus-portal.example") || host.endsWith(".campus-portal.example");
    }

    private boolean isBrowserOnceUrl(Uri u) {
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
        String path = u.getPath() == null ? "" : u.getPath();
        // The meet subdomain always counts; on other portal hosts only the
        // videoconf_browser_open.php path does, with a case-sensitive path match.
        if (host.equals("meet.campus-portal.example")) return true;
        return isSiteHost(host)
            && path.contains("/smartech_php/videoconf_browser_open.php");
    }

    private void openBrowserOnce(String url) {
        if (url == null || url.isEmpty()) return;
        Uri u = Uri.parse(url);
        // Checked again here because the JavaScript bridge can pass any string.
        if (!isBrowserOnceUrl(u)) return;
        long now = System.currentTimeMillis();
        // The same URL within 8 s is ignored, so a bridge call and a navigation for the same link
        // start the browser once.
        if (url.equals(lastOpenUrl) && (now - lastOpenMs) < 8000) return;
        lastOpenUrl = url;
        lastOpenMs = now;
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /** Bouton retour : historique WebView avant de fermer l’app. */
    @Override
    public void onBackPressed() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    public class LionisBridge {
        @JavascriptInterface
        public void openVideoconfOnce(String url) {
            // JavaScript interface methods run on a WebView background thread, so the work moves
            // to the UI thread, where the debounce fields and startActivity are used.
            runOnUiThread(() -> openBrowserOnce(url));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the loop again on return to the app, with the first poll 8 s later.
        mainHandler.removeCallbacks(pollWhileOpen);
        mainHandler.postDelayed(pollWhileOpen, 8000);
    }

    @Override
    protected void onPause() {
        // Saves the session before the app leaves the foreground so the background pollers have
        // current cookies.
        LionisCookies.capture(this);
        CookieManager.getInstance().flush();
        PollReceiver.schedule(this, 20000);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(pollWhileOpen);
        // The page is not left waiting: a pending file chooser gets null and a pending camera
        // request is denied.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (pendingCameraRequest != null) {
            pendingCameraRequest.deny();
            pendingCameraRequest = null;
        }
        super.onDestroy();
    }
}
