/*
 * Two static helpers used by the screens. One turns a feed's publication date into relative text;
 * the other downloads an image and falls back to a bundled drawable. Neither throws: every failure
 * ends in the returned fallback value.
 */
package com.evdaria.chromecastapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    /**
     * A feed date ("EEE, dd MMM yyyy HH:mm:ss Z") as a relative text such as "3 hours ago". A date
     * that cannot be parsed is returned as it came.
     */
    public static String humanTime(Context context, String pubDate) {
        try {
            // Locale.ENGLISH is fixed so English day and month names parse whatever the device
            // language is. A new formatter is built on each call, so no SimpleDateFormat is shared
            // between threads.
            Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(pubDate);
            // MINUTE_IN_MILLIS sets the finest unit shown, so dates less than a minute apart are
            // not reported in seconds.
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            return pubDate;
        }
    }

    /**
     * Downloads an image; blocks, so call it off the main thread. A null url, a failed download or
     * data that is not an image gives the fallback drawable instead.
     */
    public static Bitmap getBitmapFromURL(Context context, String url, int fallbackRes) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            if (bitmap != null) return bitmap;
        } catch (Exception e) {
            Log.e("apps_guides", "Image download failed: " + e.toString());
        }
        return BitmapFactory.decodeResource(context.getResources(), fallbackRes);
    }

}
