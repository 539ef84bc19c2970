/*
 * Wraps one private SharedPreferences file, named after the package plus "_preferences", behind a
 * per-Application singleton with boolean and string getters and setters. FavoritesManager and
 * IpJsonDataParse fetch it through getInstance on every use.
 */
package com.evdaria.chromecastapps;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's single preferences file. Writes are applied, so they return at once and reach the disk
 * in the background, while reads see them immediately.
 */
public class AsyncPreferences {

    private static AsyncPreferences instance;

    private Application app;
    private SharedPreferences preferences;

    private AsyncPreferences(Application app) {
        this.app = app;
        // Context.MODE_PRIVATE keeps the file readable only by this app.
        preferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * One instance per Application; a new Application (a new process) gets its own.
     */
    public static synchronized AsyncPreferences getInstance(Application app) {
        // The app is compared by identity, so an instance built for an earlier Application is
        // replaced rather than reused with a stale Context.
        if (instance == null || instance.app != app) {
            instance = new AsyncPreferences(app);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean default_value) {
        return preferences.getBoolean(key, default_value);
    }

    public void putBoolean(String key, boolean value) {
        // apply, not commit, so no result tells whether the disk write succeeded.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String default_value) {
        return preferences.getString(key, default_value);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

}
