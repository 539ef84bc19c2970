// Stand-in for firebase-jobdispatcher's JobService: a Service that runs onStartJob for each start.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public abstract class JobService extends Service {
    private static final long RETRY_DELAY_MS = 30000L;
    private int running;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters params = new JobParameters(intent == null ? null : intent.getStringExtra(GooglePlayDriver.EXTRA_TAG));
        running++;
        if (!onStartJob(params)) jobFinished(params, false);
        return START_NOT_STICKY;
    }

    /** Ends a job; a job asking for a reschedule runs again once after RETRY_DELAY_MS. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        // Uses a fixed 30 s delay every time, unlike the library, whose default retry strategy
        // backs off exponentially.
        if (needsReschedule)
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RETRY_DELAY_MS,
                    GooglePlayDriver.pendingIntent(this, getClass(), job.getTag(), 1));
        if (running > 0 && --running == 0) stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
