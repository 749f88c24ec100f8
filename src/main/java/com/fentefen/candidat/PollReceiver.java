package com.fentefen.candidat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** The alarm's polling layer: each broadcast polls once and arms the next alarm. */
public class PollReceiver extends BroadcastReceiver {

    private static final long NEXT_POLL_MS = 20000;

    /**
     * Sets an inexact alarm that broadcasts to PollReceiver after delayMs. The PendingIntent is
     * always the same, so a new alarm replaces the pending one.
     */
    static void schedule(Context ctx, long delayMs) {
        Context app = ctx.getApplicationContext();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(app, PollReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LionisPoll.runAsync(context);
        schedule(context, NEXT_POLL_MS);
    }
}
