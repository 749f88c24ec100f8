package com.fentefen.candidat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PollingLayersTest {

    private static String waitForNotification(NotificationManager nm) throws InterruptedException {
        for (int i = 0; i < 150 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        nm.cancelAll();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startSchedulesEachLayerAndEachOnePollsThePortal() throws Exception {
        Path data = Files.createTempFile("portal", ".txt");
        Files.write(data, List.of("account | PHPSESSID=p1 | parent",
                "message | 2026-12-01 10:00 | unread | Bonjour"), StandardCharsets.UTF_8);
        PortalStub portal = PortalStub.start(data, Paths.get(System.getProperty("portal.keystore")), "changeit");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The device is online: WorkManager's network constraint wants a validated network.
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
            CookieManager.getInstance().setCookie("https://campus-portal.example/", "PHPSESSID=p1");
            long startedAt = SystemClock.elapsedRealtime();
            Robolectric.buildActivity(MainActivity.class).setup();

            List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lionis-poll").get();
            assertEquals(1, work.size());
            assertTrue(work.get(0).getTags().contains(PollWorker.class.getName()));
            // No virtual time passes, so neither the in-app loop nor the alarm has polled yet.
            assertEquals("Bonjour", waitForNotification(app.getSystemService(NotificationManager.class)));

            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(startedAt + 20000, alarm.getTriggerAtMs());
            assertEquals(1, alarms.getScheduledAlarms().size());
            Files.write(data, List.of("message | 2026-12-02 10:00 | unread | Encore"),
                    StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            alarms.fireAlarm(alarm);
            assertEquals("Encore", waitForNotification(app.getSystemService(NotificationManager.class)));
            long firedAt = SystemClock.elapsedRealtime();
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(firedAt + 20000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 100);
        } finally {
            portal.stop();
        }
    }
}
