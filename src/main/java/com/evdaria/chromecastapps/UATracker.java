/*
 * Wraps Firebase Analytics in one process-wide instance that logs one event per user action, with
 * the label as a string parameter. Callers get the instance through getInstance and then call
 * trackAction on it.
 */
package com.evdaria.chromecastapps;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends user actions to analytics: the action is the event name and the label goes as its "label"
 * parameter.
 */
public class UATracker {

    private static UATracker instance;

    private Context app_context;
    private FirebaseAnalytics analytics;

    private UATracker(Context app_context) {
        this.app_context = app_context;
        analytics = FirebaseAnalytics.getInstance(app_context);
    }

    /**
     * Held for the application context, so passing an activity does not keep it alive.
     */
    public static synchronized UATracker getInstance(Context context) {
        Context app_context = context.getApplicationContext();
        // Identity is compared, not equality, so a different application context replaces the held
        // instance.
        if (instance == null || instance.app_context != app_context) {
            instance = new UATracker(app_context);
        }
        return instance;
    }

    public void trackAction(String action, String label) {
        Bundle params = new Bundle();
        params.putString("label", label);
        analytics.logEvent(action, params);
    }

}
