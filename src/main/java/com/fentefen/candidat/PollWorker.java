package com.fentefen.candidat;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** WorkManager's polling layer: MainActivity enqueues it every 15 minutes on a network. */
public class PollWorker extends Worker {

    public PollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** One poll. A failing poll is swallowed, as LionisPoll.runAsync does; the next period retries. */
    @NonNull
    @Override
    public Result doWork() {
        try {
            LionisPoll.run(getApplicationContext());
        } catch (Exception ignored) {
            // silencieux
        }
        return Result.success();
    }
}
