/*
 * Creates the app's high-importance notification channel and posts notifications whose tap reopens
 * MainActivity, optionally carrying a portal URL for it to load. Each kind of event uses a fixed
 * notification ID, so a new notification of the same kind replaces the previous one instead of
 * stacking.
 */
package com.fentefen.candidat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Channel + notifications Android. */
final class LionisNotifier {

    static final String CHANNEL_ID = "lionis_candidat";
    /**
     * These IDs also serve as PendingIntent request codes in show, so each kind keeps its own
     * pending intent and URL.
     */
    static final int ID_MESSAGE = 4101;
    static final int ID_DOCUMENT = 4102;
    /** Formateur ; distinct des messages pour ne pas écraser la notification principale */
    static final int ID_EXO = 4103;

    private LionisNotifier() {}

    static void ensureChannel(Context ctx) {
        // Channels exist only from Android O; older versions rely on the priority set on the
        // builder in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Campus",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Messages, documents et réponses d’exercices");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    static void show(Context ctx, int id, String title, String body, String openUrl) {
        // Called on every show because notifications can be posted from background polling before
        // the activity has created the channel; re-creating an existing channel ID does not add a
        // second one.
        ensureChannel(ctx);

        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (openUrl != null && !openUrl.isEmpty()) {
            i.putExtra(MainActivity.EXTRA_OPEN_URL, openUrl);
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request
        // code, so tapping opens the newest URL; recent Android versions require a mutability
        // flag.
        PendingIntent pi = PendingIntent.getActivity(
            ctx,
            id,
            i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title != null && !title.isEmpty() ? title : "Campus")
            .setContentText(body != null ? body : "")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body != null ? body : ""))
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi);

        // Without notification permission, posting can throw SecurityException; the notification
        // is then silently dropped.
        try {
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {}
    }
}
