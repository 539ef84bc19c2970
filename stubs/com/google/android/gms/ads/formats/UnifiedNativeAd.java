// Stand-in for the ad service (Google Mobile Ads): a loaded native ad's assets.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public class UnifiedNativeAd {
    private final String headline, body, call_to_action;
    private final Image icon;

    /**
     * Built here from strings and an icon Uri, whereas the SDK's UnifiedNativeAd is abstract and
     * its ads come from AdLoader.
     */
    public UnifiedNativeAd(String headline, String body, String call_to_action, Uri icon_uri) {
        this.headline = headline;
        this.body = body;
        this.call_to_action = call_to_action;
        this.icon = icon_uri == null ? null : new Image(icon_uri);
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return call_to_action; }
    public Image getIcon() { return icon; }

    public void destroy() {
        // Holds nothing to release.
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
