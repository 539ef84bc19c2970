/*
 * A callback base class that the blog posts sync calls with the articles it fetched and then with
 * the outcome.
 */
package com.evdaria.chromecastapps;

import java.util.List;

/**
 * Both callbacks are empty by default; subclasses override only the ones they need.
 * onDataFetched runs on the sync's background thread, onSyncFinished on the main thread.
 */
public class BlogPostsSyncListener {

    public void onDataFetched(List<AppArticle> articles) {
    }

    public void onSyncFinished(boolean success) {
    }

}
