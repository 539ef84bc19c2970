// Stand-in for the ad service (Google Mobile Ads): the frame a native ad is shown in; keeps its asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headline_view, body_view, call_to_action_view, icon_view;
    private UnifiedNativeAd native_ad;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) { headline_view = view; }
    public void setBodyView(View view) { body_view = view; }
    public void setCallToActionView(View view) { call_to_action_view = view; }
    public void setIconView(View view) { icon_view = view; }

    /**
     * Only keeps the reference; the real view registers the ad with its asset views to track
     * clicks and impressions.
     */
    public void setNativeAd(UnifiedNativeAd ad) {
        native_ad = ad;
    }
}
