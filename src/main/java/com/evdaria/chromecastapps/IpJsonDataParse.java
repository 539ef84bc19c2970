/*
 * A one-shot lookup of the user's country. doInBackground fetches the configured URL's JSON body
 * line by line and pulls out two fields. onPostExecute, on the main thread, saves them both in the
 * preferences and in UILApplication's static fields. Both steps use the application context from
 * UILApplication.getContext, so no activity is held.
 */
package com.evdaria.chromecastapps;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the IP-country service which country the user is in and stores its code and name, used to
 * block content not available there. A failed lookup leaves the stored values as they were.
 */
public class IpJsonDataParse extends AsyncTask<Void, Void, String[]> {

    /**
     * Returns {countryCode, country}, or null on any failure.
     */
    @Override
    protected String[] doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(UILApplication.getContext().getString(R.string.ip_country_url));
            connection = (HttpURLConnection) url.openConnection();

            // Reading line by line drops the line breaks, which JSON needs only as whitespace
            // between tokens.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            // Expected answer: {"countryCode":"ES","country":"Spain"}
            JSONObject json = new JSONObject(body.toString());
            // getString throws when a field is missing; that lands in the catch, and null is
            // returned.
            return new String[]{json.getString("countryCode"), json.getString("country")};
        } catch (Exception e) {
            Log.e("apps_guides", "IP country lookup failed: " + e.toString());
            return null;
        } finally {
            // Runs on success and on failure alike, releasing the connection either way.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String[] country) {
        if (country == null) return;

        Application app = UILApplication.getContext();
        // The stored values outlast restarts, while the static fields serve the running process.
        AsyncPreferences.getInstance(app).putString(UILApplication.USER_IP_COUNTRY, country[0]);
        AsyncPreferences.getInstance(app).putString(UILApplication.USER_IP_COUNTRY_NAME, country[1]);
        UILApplication.user_ip_location = country[0];
        UILApplication.user_country_name = country[1];
    }

}
