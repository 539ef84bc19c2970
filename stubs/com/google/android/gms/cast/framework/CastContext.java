// Stand-in for the Cast framework: one shared context per application.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final Context app_context;
    private final SessionManager session_manager = new SessionManager();

    private CastContext(Context app_context) {
        this.app_context = app_context;
    }

    public static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new context replaces the old one when the application context differs, where real Cast
        // keeps one per process.
        if (instance == null || instance.app_context != app) instance = new CastContext(app);
        return instance;
    }

    public SessionManager getSessionManager() {
        return session_manager;
    }

    public int getCastState() {
        return session_manager.state;
    }
}
