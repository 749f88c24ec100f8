package com.fentefen.candidat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LionisCookiesTest {

    private static final String PORTAL = "https://campus-portal.example/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final CookieManager cookies = CookieManager.getInstance();

    @Test
    public void captureMergesThePortalPathsIntoOneSavedHeader() {
        cookies.setCookie(PORTAL, "a=1");
        cookies.setCookie(PORTAL + "parent/", "b=2");
        cookies.setCookie(PORTAL, "=nameless");
        cookies.setCookie("https://www.campus-portal.example/", "a=3");
        LionisCookies.capture(app);
        assertEquals("a=3; b=2", LionisCookies.load(app));
    }

    @Test
    public void loadPrefersTheSavedHeaderThenTheLiveCookieThenNothing() throws Exception {
        assertEquals("", LionisCookies.load(app));
        // No cookie, no request: nothing listens on the portal's port in this JVM, so one would throw.
        LionisPoll.run(app);

        cookies.setCookie(PORTAL, "live=1");
        assertEquals("live=1", LionisCookies.load(app));
        LionisCookies.capture(app);
        cookies.removeAllCookies(null);
        LionisCookies.capture(app);
        assertEquals("live=1", LionisCookies.load(app));
        cookies.setCookie(PORTAL, "live=2");
        assertEquals("live=1", LionisCookies.load(app));
    }
}
