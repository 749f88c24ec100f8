package com.fentefen.candidat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PortalStub;

/** LionisPoll.run against the portal stand-in, and the notifications it raises. */
@RunWith(RobolectricTestRunner.class)
public class LionisPollTest {

    private static final String PARENT = "account | PHPSESSID=p1 | parent";
    private static final String FORMATEUR = "account | PHPSESSID=p1 | formateur";
    private Path data;
    private PortalStub portal;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void signInOnThePortal() throws Exception {
        data = Files.createTempFile("portal", ".txt");
        portal = PortalStub.start(data, Paths.get(System.getProperty("portal.keystore")), "changeit");
        CookieManager.getInstance().setCookie("https://campus-portal.example/", "PHPSESSID=p1");
        LionisCookies.capture(app);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Puts these lines in the portal's data, polls once and returns "title | text" of each notification. */
    private List<String> poll(String... lines) throws Exception {
        Files.write(data, List.of(lines), StandardCharsets.UTF_8);
        LionisPoll.run(app);
        List<String> raised = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            raised.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        nm.cancelAll();
        return raised;
    }

    @Test
    public void unreadMessagesNotifyOnGrowthOnly() throws Exception {
        String first = "message | 2026-12-01 09:00 | unread | Bonjour";
        String second = "message | 2026-12-01 10:00 | unread | Rendez-vous";
        assertEquals(List.of("Nouveaux messages | Rendez-vous"), poll(PARENT, first, second));
        assertTrue(poll(PARENT, first, second).isEmpty());
        assertTrue(poll(PARENT, first).isEmpty());
        assertEquals(List.of("Nouveaux messages | Bonjour"), poll(PARENT, first, "message | 2026-12-01 08:00 | unread | Bonjour"));
    }

    @Test
    public void aMessageNotificationOpensItsPageInMainActivity() throws Exception {
        Files.write(data, List.of(PARENT, "message | 2026-12-01 09:00 | unread | Bonjour"), StandardCharsets.UTF_8);
        LionisPoll.run(app);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                nm.getNotificationChannel(LionisNotifier.CHANNEL_ID).getImportance());
        Notification n = shadowOf(nm).getNotification(LionisNotifier.ID_MESSAGE);
        assertEquals("Nouveau message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://campus-portal.example/parent/messages.html",
                open.getStringExtra(MainActivity.EXTRA_OPEN_URL));
    }

    @Test
    public void aParentIsToldOfNewDocumentsOnly() throws Exception {
        String planning = "document | 2026-12-01 08:00 | Planning";
        String answer = "answer | 2026-12-01 08:00 | Exercice 1";
        assertTrue(poll(PARENT, planning).isEmpty());
        assertEquals(List.of("Nouveau document | Document publié : Notes"),
                poll(PARENT, planning, "document | 2026-12-02 08:00 | Notes", answer));
        // Same count, newer stamp.
        assertEquals(List.of("Nouveau document | Document publié : Bulletin"),
                poll(PARENT, planning, "document | 2026-12-03 08:00 | Bulletin", answer,
                        "answer | 2026-12-03 08:00 | Exercice 2"));
        assertTrue(poll(PARENT, planning, "document | 2026-12-03 08:00 | Bulletin").isEmpty());
    }

    @Test
    public void aFormateurIsToldOfNewAnswersAfterARoleSwitchStartsAfresh() throws Exception {
        String answer = "answer | 2026-12-01 08:00 | Exercice 1";
        String unread = "message | 2026-12-01 09:00 | unread | Bonjour";
        assertEquals(List.of("Nouveau message | Bonjour"), poll(PARENT, answer, unread));
        // The first poll of the new role announces unread messages again, and nothing else.
        assertEquals(List.of("Nouveau message | Bonjour"), poll(FORMATEUR, answer, unread,
                "answer | 2026-12-02 08:00 | Exercice 2", "document | 2026-12-02 08:00 | Notes"));
        assertEquals(List.of("Réponses d’exercices | Réponses exercices : Exercice 3"),
                poll(FORMATEUR, answer, "answer | 2026-12-02 08:00 | Exercice 2",
                        "answer | 2026-12-03 08:00 | Exercice 3", "document | 2026-12-02 08:00 | Notes",
                        "document | 2026-12-03 08:00 | Bulletin"));
    }

    @Test
    public void anAnswerOtherThanResOneChangesNothing() throws Exception {
        String unread = "message | 2026-12-01 09:00 | unread | Bonjour";
        assertEquals(1, poll(PARENT, unread).size());
        assertTrue(poll("account | PHPSESSID=other | parent").isEmpty());
        assertTrue(poll(PARENT, unread).isEmpty());
    }
}
