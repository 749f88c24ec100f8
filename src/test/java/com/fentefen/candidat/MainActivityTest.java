package com.fentefen.candidat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PORTAL = "https://campus-portal.example/";

    private static ActivityController<MainActivity> start(String openUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (openUrl != null) intent.putExtra(MainActivity.EXTRA_OPEN_URL, openUrl);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        answerPermissionDialog(c.get(), PackageManager.PERMISSION_DENIED); // notifications
        return c;
    }

    /** Answers the system's permission dialog as a user would, with one result per permission. */
    private static void answerPermissionDialog(Activity a, int result) {
        shadowOf(a).getNextStartedActivity();
        Intent dialog = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.lionis_web);
    }

    @Test
    public void startLoadsThePortalAndEndsTheSplashAfterSixSeconds() {
        MainActivity a = start(null).get();
        WebView web = web(a);
        assertEquals(PORTAL + "app_start.php", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" LionisApp/1.8"));

        View splash = a.findViewById(R.id.lionis_splash);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(a.getColor(R.color.brand_navy), a.getWindow().getStatusBarColor());

        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    }

    @Test
    public void openUrlOfANotificationLoadsOnlyPortalPages() {
        ActivityController<MainActivity> c = start(PORTAL + "parent/messages.html");
        WebView web = web(c.get());
        assertEquals(PORTAL + "parent/messages.html", shadowOf(web).getLastLoadedUrl());

        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL, PORTAL + "formateur/dash.html"));
        assertEquals(PORTAL + "formateur/dash.html", shadowOf(web).getLastLoadedUrl());
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_URL, "https://campus-portal.example.evil/x"));
        assertEquals(PORTAL + "formateur/dash.html", shadowOf(web).getLastLoadedUrl());

        MainActivity evil = start("https://campus-portal.example.evil/x").get();
        assertEquals(PORTAL + "app_start.php", shadowOf(web(evil)).getLastLoadedUrl());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void navigationStaysOnThePortalAndOpensVideoconferencesOnce() {
        MainActivity a = start(null).get();
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, PORTAL + "candidats.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.campus-portal.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://othercampus-portal.example/")));
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/admin_login.html")));
        assertEquals(PORTAL + "index.html#acces", shadowOf(web).getLastLoadedUrl());

        String meet = "https://meet.campus-portal.example/room/7";
        assertTrue(client.shouldOverrideUrlLoading(web, request(meet)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(meet, view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, meet));
        assertNull(shadowOf(a).getNextStartedActivity());

        String videoconf = PORTAL + "smartech_php/videoconf_browser_open.php?id=3";
        assertTrue(client.shouldOverrideUrlLoading(web, videoconf));
        assertEquals(videoconf, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeOpensOnlyVideoconferences() {
        MainActivity a = start(null).get();
        MainActivity.LionisBridge bridge =
                (MainActivity.LionisBridge) shadowOf(web(a)).getJavascriptInterface("LionisCandidat");
        bridge.openVideoconfOnce("https://elsewhere.example/room/7");
        bridge.openVideoconfOnce(PORTAL + "candidats.html");
        assertNull(shadowOf(a).getNextStartedActivity());
        bridge.openVideoconfOnce("https://meet.campus-portal.example/room/7");
        assertEquals("https://meet.campus-portal.example/room/7",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void finishedPageSavesCookiesDropsAdminAndEndsTheSplash() {
        MainActivity a = start(null).get();
        WebView web = web(a);
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=s1");
        shadowOf(web).getWebViewClient().onPageFinished(web, PORTAL + "index.html");

        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".lp-portal-admin"));
        assertEquals("PHPSESSID=s1", LionisCookies.load(a));
        View splash = a.findViewById(R.id.lionis_splash);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
    }

    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        MainActivity a = start(null).get();
        WebView web = web(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();

        assertTrue(chrome.onShowFileChooser(web, first::add, new Chooser()));
        assertTrue(chrome.onShowFileChooser(web, second::add, new Chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://files/doc.pdf");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {picked}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(web, cancelled::add, new Chooser());
        picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /** What the WebView engine hands in when a page asks for devices. */
    private static final class PageRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraGoesOnlyToThePortalAndOnlyAsVideoCapture() {
        MainActivity a = start(null).get();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

        for (PageRequest refused : new PageRequest[] {
                new PageRequest("https://elsewhere.example", video),
                new PageRequest("http://campus-portal.example", video),
                new PageRequest("https://campus-portal.example", audio)}) {
            chrome.onPermissionRequest(refused);
            assertTrue(refused.denied);
        }

        PageRequest www = new PageRequest("https://www.campus-portal.example", video, audio);
        chrome.onPermissionRequest(www);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        answerPermissionDialog(a, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] {video}, www.granted);

        PageRequest portal = new PageRequest("https://campus-portal.example", video);
        chrome.onPermissionRequest(portal);
        answerPermissionDialog(a, PackageManager.PERMISSION_DENIED);
        assertTrue(portal.denied);
        assertNull(portal.granted);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageRequest held = new PageRequest("https://campus-portal.example", video, audio);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[] {video}, held.granted);
    }

    @Test
    public void backGoesBackInTheWebViewBeforeClosing() {
        MainActivity a = start(null).get();
        WebView web = web(a);
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
