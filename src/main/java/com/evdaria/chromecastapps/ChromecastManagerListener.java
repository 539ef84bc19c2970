/*
 * A callback base class through which ChromecastManager reports a cast session starting and
 * ending, and content playing, paused or ended with its position and duration.
 */
package com.evdaria.chromecastapps;

/**
 * All callbacks are empty by default; subclasses override only the ones they need. Times are in
 * seconds.
 */
public class ChromecastManagerListener {

    public void onSessionStarted() {
    }

    public void onSessionEnded() {
    }

    public void onContentPlaying(int time, int duration) {
    }

    public void onContentPaused(int time, int duration) {
    }

    public void onContentEnded() {
    }

}
