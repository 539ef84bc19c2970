// Stand-in for the ad service (Google Mobile Ads): a full-screen ad; no fill unless a test sets fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private static boolean test_fill = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ad_unit_id;
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    /** Test hook: whether later loads are filled (default false: no fill). */
    public static void setTestFill(boolean fill) {
        test_fill = fill;
    }

    public void setAdUnitId(String ad_unit_id) {
        this.ad_unit_id = ad_unit_id;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * No check that an ad unit id was set; the real class throws IllegalStateException when loadAd
     * runs without one.
     */
    public void loadAd(AdRequest request) {
        final boolean fill = test_fill;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (listener == null) return;
                if (fill) listener.onAdLoaded();
                else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: onAdOpened, then, as the user closes it, onAdClosed (both posted). */
    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdOpened();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
