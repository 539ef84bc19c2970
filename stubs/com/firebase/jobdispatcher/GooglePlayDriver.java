// Stand-in for firebase-jobdispatcher's GooglePlayDriver: schedules jobs through AlarmManager.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GooglePlayDriver {
    static final String EXTRA_TAG = "tag";
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Recurring jobs repeat inexactly every window start; the first run is at window start. */
    void schedule(Job job) {
        // Uses AlarmManager and only the window start, unlike the library's driver, which
        // schedules through Google Play services within the whole window.
        long start = job.trigger.windowStart * 1000L;
        PendingIntent intent = pendingIntent(context, job.service, job.tag, 0);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (job.recurring)
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + start, start, intent);
        else
            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + start, intent);
    }

    static PendingIntent pendingIntent(Context context, Class<?> service, String tag, int requestCode) {
        Intent intent = new Intent(context, service).putExtra(EXTRA_TAG, tag);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
