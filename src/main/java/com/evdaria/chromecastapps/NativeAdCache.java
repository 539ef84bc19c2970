/*
 * A per-Application singleton that prefetches one NativeAd. Each getAd hands out the held ad, or a
 * new request when none is held or it expired, and then requests the replacement. areAdsEnabled is
 * asked on every call. When ads are off, getAd returns null without touching the held ad.
 */
package com.evdaria.chromecastapps;

import android.app.Application;

/**
 * Keeps one native ad requested ahead, so a screen gets an ad that has had time to load. Each ad
 * handed out belongs to its caller, which destroys it; the next one is requested at once.
 */
public class NativeAdCache {

    private static NativeAdCache instance;

    private Application app;
    private NativeAd next_ad;

    private NativeAdCache(Application app) {
        this.app = app;
        if (((UILApplication) app).areAdsEnabled()) {
            // With ads off at construction, nothing is held, so the first getAd requests its ad on
            // the spot.
            next_ad = requestAd();
        }
    }

    /**
     * One instance per Application; a new Application (a new process) gets its own.
     */
    public static synchronized NativeAdCache getInstance(Application app) {
        if (instance == null || instance.app != app) {
            instance = new NativeAdCache(app);
        }
        return instance;
    }

    /**
     * Returns null when ads are disabled. An ad held past NativeAd.MAX_TIME_SECONDS is destroyed
     * and a fresh one is handed out instead.
     */
    public NativeAd getAd() {
        if (!((UILApplication) app).areAdsEnabled()) return null;

        // Example: when the held ad is past its limit, it is destroyed here, so the caller gets a
        // freshly requested ad that may not have loaded yet.
        if (next_ad != null && next_ad.isTimedOut()) {
            next_ad.destroy();
            next_ad = null;
        }
        NativeAd ad = (next_ad != null) ? next_ad : requestAd();
        // Requested even when the held ad was just handed out, so one ad is always pending after a
        // call.
        next_ad = requestAd();
        return ad;
    }

    /**
     * Destroys the ad held ahead. Ads already handed out are left to their owners.
     */
    public void terminate() {
        if (next_ad != null) {
            next_ad.destroy();
            next_ad = null;
        }
    }

    private NativeAd requestAd() {
        NativeAd ad = new NativeAd((UILApplication) app);
        ad.request();
        return ad;
    }

}
