/*
 * Runs UILApplication.preloadRecyclerViewItems on a background thread and turns its integer result
 * into one of two listener calls on the main thread. The task holds both the application and the
 * listener until it finishes.
 */
package com.evdaria.chromecastapps;

import android.os.AsyncTask;

/**
 * Builds the first list items of every category off the main thread, then reports success or
 * failure on the main thread.
 */
public class PreloadItemsActivityTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Exactly one of these methods is called per run, after the background work ends.
     */
    public interface PreloadItemsListener {
        public void onPreloadSuccessFinished();
        public void onPreloadFailFinished();
    }

    private UILApplication app;
    private PreloadItemsListener listener;

    public PreloadItemsActivityTask(UILApplication app, PreloadItemsListener listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs off the main thread, so preloadRecyclerViewItems must not touch views.
        return app.preloadRecyclerViewItems();
    }

    /**
     * 1 is success; anything else is a failure.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result == 1) {
            listener.onPreloadSuccessFinished();
        } else {
            listener.onPreloadFailFinished();
        }
    }

}
