package com.evdaria.chromecastapps;

import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetches an RSS feed with Jsoup off the main thread, stores the articles through
 * updateAppArticles and reports the result to the listener.
 */
public class BlogPostsSync extends AsyncTask<Void, Void, Boolean> {

    private UILApplication mApplication;
    private String url;
    private BlogPostsSyncListener listener;

    private boolean quick_mode = false;

    public BlogPostsSync(UILApplication app, String url, BlogPostsSyncListener listener) {
        this.mApplication = app;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Does not cancel the task. The listener callbacks are skipped, and if the task has not read
     * url yet, no fetch happens and the task returns false.
     */
    public void destroy() {
        listener = null;
        url = null;
    }

    public void setQuickMode(boolean enable) {
        quick_mode = enable;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean rss_is_valid = false;
        List<AppArticle> app_articles = null;
        try {
            if (url != null) {
                Document doc = null;
                try {
                    // Quick mode makes one attempt with a 10 s timeout. Normal mode allows up to
                    // three 60 s attempts; a third timeout reaches the outer catch, and the task
                    // returns false.
                    if (quick_mode) {
                        doc = Jsoup.connect(url).timeout(1000 * 10).get();
                    } else {
                        doc = Jsoup.connect(url).timeout(1000 * 60).get();
                    }
                } catch (SocketTimeoutException ste) {
                    // After a quick-mode timeout doc stays null, so the check below ends in the
                    // outer catch and the task returns false.
                    if (quick_mode) {
                        //Do nothing on purpose
                    } else {
                        try {
                            doc = Jsoup.connect(url).timeout(1000 * 60).get();
                        } catch (SocketTimeoutException ste2) {
                            doc = Jsoup.connect(url).timeout(1000 * 60).get();
                        }
                    }
                }
                //Verify the RSS is valid
                if (doc.toString().contains("<channel>")) {
                    app_articles = mApplication.updateAppArticles(doc, false);
                    rss_is_valid = true;
                }
            }
        } catch (SQLiteException sqle) {
            Crashlytics.logException(sqle);
            return false;
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("PostsFragment", e.toString());
            return false;
        }
        // Read once, as destroy() may clear it meanwhile on the main thread.
        BlogPostsSyncListener listener = this.listener;
        if (rss_is_valid && app_articles != null && listener != null) {
            // Runs on the background thread, while onSyncFinished runs on the main thread.
            listener.onDataFetched(app_articles);
        }
        // A page that is not a feed stored nothing, so it is not a success.
        return rss_is_valid;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            listener.onSyncFinished(success);
        }
    }

}
