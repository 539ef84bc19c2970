// Stand-in for the ad service (Google Mobile Ads): native ad loader; no fill unless a test sets fill and an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private static boolean test_fill = false;
    private static String test_headline, test_body, test_cta, test_icon_uri;

    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener ad_loaded_listener;
    private final AdListener ad_listener;

    private AdLoader(Builder builder) {
        ad_loaded_listener = builder.ad_loaded_listener;
        ad_listener = builder.ad_listener;
    }

    /** Test hook: whether later loads are filled (default false: no fill). */
    public static void setTestFill(boolean fill) {
        test_fill = fill;
    }

    /** Test hook: the ad a filled load delivers (iconUri may be null: no icon). */
    public static void setTestAd(String headline, String body, String callToAction, String iconUri) {
        test_headline = headline;
        test_body = body;
        test_cta = callToAction;
        test_icon_uri = iconUri;
    }

    public void loadAd(AdRequest request) {
        // The request is ignored and no network call is made, so the ad comes only from the test
        // hooks; the real loader fetches one for the ad unit id, which this builder drops.
        final UnifiedNativeAd ad = test_fill && ad_loaded_listener != null ? new UnifiedNativeAd(test_headline, test_body, test_cta,
                test_icon_uri == null ? null : Uri.parse(test_icon_uri)) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) ad_loaded_listener.onUnifiedNativeAdLoaded(ad);
                else if (ad_listener != null) ad_listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener ad_loaded_listener;
        private AdListener ad_listener;

        public Builder(Context context, String ad_unit_id) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            ad_loaded_listener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            ad_listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
