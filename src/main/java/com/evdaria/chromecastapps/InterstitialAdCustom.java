/*
 * Wraps one interstitial ad, passing its load, failure and close events to a Listener and logging
 * user actions through the application. requestOneWithTimeout starts a load and, after 12 seconds
 * without an answer, reports failure. While paused, load and failure outcomes are held in pending
 * flags and delivered by resume. isLoaded and show are meant for after a request; destroy cancels
 * the timeout and drops the ad, its listener and the activity.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdCustom {

    /**
     * is_loaded is set by the SDK's load callback and read by isLoaded.
     */
    private boolean is_paused = false, is_failed = false, is_loaded =  false;
    /**
     * These record outcomes that arrived while paused, so resume can deliver them.
     */
    private boolean is_onfailed_pending = false, is_onloaded_pending = false;
    private Activity activity;
    private InterstitialAd mInterstitialAd;
    private Handler timeout_handler;
    private Listener listener;


    public InterstitialAdCustom(Activity activity, String ad_unit_id, Listener listener)
    {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(ad_unit_id);

        this.activity = activity;
        this.listener = listener;
    }


    private void requestOne()
    {
        final UILApplication uilApp = (UILApplication) activity.getApplication();
        AdListener listener_ads = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                uilApp.userAction("Interstitial_Closed", "");

                if (listener != null)
                    listener.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A load cancels the pending timeout so it does not also report failure.
                if (timeout_handler != null)
                    timeout_handler.removeCallbacksAndMessages(null);

                uilApp.userAction("loading_start_ad_loaded", "");

                is_loaded = true;
                // While paused the callback is held back and resume delivers it.
                if (!is_paused)
                {
                    if (listener != null)
                        listener.onAdLoaded();
                }
                else
                {
                    is_onloaded_pending = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failure also cancels the timeout, so the listener hears of failure only once.
                if (timeout_handler != null)
                    timeout_handler.removeCallbacksAndMessages(null);

                uilApp.userAction("loading_start_ad_failed", "");

                is_failed = true;

                if (!is_paused)
                {
                    if (listener != null)
                        listener.onAdFailedToLoad();
                }
                else
                {
                    is_onfailed_pending = true;
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                uilApp.userAction("Interstitial_Left_Application", "");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                uilApp.userAction("Interstitial_Showed", "");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        };
        mInterstitialAd.setAdListener(listener_ads);

        // The SDK answers through listener_ads asynchronously, on the UI thread.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

    }

    // Requests an ad and reports a failure if it hasn't loaded within 12 seconds
    public void requestOneWithTimeout()
    {
        requestOne();

        final UILApplication uilApp = (UILApplication) activity.getApplication();
        // If neither SDK callback clears this handler within 12000 ms, failure is reported, or
        // held as pending while paused.
        timeout_handler = new Handler();
        timeout_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uilApp.userAction("loading_start_timed_out", "");

                is_failed = true;
                if (!is_paused)
                {
                    listener.onAdFailedToLoad();
                }
                else
                {
                    is_onfailed_pending = true;
                }
            }
        }, 12000);
    }


    public boolean isLoaded()
    {
        // Needs both the flag set in onAdLoaded and the SDK's own loaded state.
        return is_loaded && mInterstitialAd.isLoaded();
    }


    public void show()
    {
        mInterstitialAd.show();
    }


    public void resume()
    {
        if (is_paused) {

            is_paused = false;

            // Each flag is cleared before its callback, so each deferred event is delivered only
            // once, load before failure.
            if (is_onloaded_pending)
            {
                is_onloaded_pending = false;
                listener.onAdLoaded();
            }

            if (is_onfailed_pending)
            {
                is_onfailed_pending = false;
                listener.onAdFailedToLoad();
            }
        }
    }


    public void pause()
    {
        // Pausing only sets the flag; loading and the timeout keep running.
        is_paused = true;
    }


    public void destroy()
    {
        timeout_handler.removeCallbacksAndMessages(null);
        timeout_handler = null;

        mInterstitialAd.setAdListener(null);
        mInterstitialAd = null;

        activity = null;
        listener = null;
    }



    public interface Listener {
        void onAdClosed();
        void onAdLoaded();
        void onAdFailedToLoad();
    }
}
