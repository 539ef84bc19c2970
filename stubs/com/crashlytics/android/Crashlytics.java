// Stand-in for the Crashlytics kit: writes logs and non-fatal exceptions to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public Crashlytics() {}

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Only logs; the real kit also records the exception for its crash reports.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
