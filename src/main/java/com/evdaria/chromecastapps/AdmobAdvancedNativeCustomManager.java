/*
 * Holds one unified native ad and the view that shows it. The constructor builds an empty
 * LinearLayout placeholder, full width and 120 dp high. setAd stores the ad, then inflates the
 * ad_unified layout, fills its headline, body, call-to-action and optional icon, and registers
 * each view with the UnifiedNativeAdView. getItemView returns the placeholder until an ad is set,
 * and the inflated ad view after that.
 */
package com.evdaria.chromecastapps;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class AdmobAdvancedNativeCustomManager {
    private Application app_context;
    private View mainview;
    private UnifiedNativeAdView adview_unified;
    private UnifiedNativeAd unified_native_ad;

    public AdmobAdvancedNativeCustomManager(Application app_context) {
        this.app_context = app_context;
        // Placeholder returned by getItemView while no ad is set, for example before setAd or
        // after setAd(null).
        mainview = new LinearLayout(app_context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UILApplication.dipToPixels(app_context, 120));
        // The height comes from UILApplication.dipToPixels, so the placeholder stays 120 dp tall
        // on any screen density.
        mainview.setLayoutParams(lp);
    }

    public void setAd(UnifiedNativeAd unified_native_ad) {
        this.unified_native_ad = unified_native_ad;
        populateView();
    }

    public View getItemView() {
        if (unified_native_ad == null) {
            return mainview;
        }
        return adview_unified;
    }

    public void destroy() {
        if (unified_native_ad != null) {
            // Only the ad is released; the fields keep their references, so getItemView still
            // returns the same view afterwards.
            unified_native_ad.destroy();
        }
    }

    private void populateView() {
        if (unified_native_ad == null) {
            return;
        }
        try {
            // Inflated with a null parent; the cast expects the layout's root to be a
            // UnifiedNativeAdView.
            adview_unified = (UnifiedNativeAdView) LayoutInflater.from(app_context).inflate(R.layout.ad_unified, null);
            TextView art_title = adview_unified.findViewById(R.id.art_title);
            TextView description = adview_unified.findViewById(R.id.description);
            TextView ad_cta_btn = adview_unified.findViewById(R.id.ad_cta_btn);
            ImageView ad_image = adview_unified.findViewById(R.id.ad_image);
            art_title.setText(unified_native_ad.getHeadline());
            adview_unified.setHeadlineView(art_title);
            description.setText(unified_native_ad.getBody());
            adview_unified.setBodyView(description);
            ad_cta_btn.setText(unified_native_ad.getCallToAction());
            adview_unified.setCallToActionView(ad_cta_btn);
            // The icon is optional. Only URIs starting with "http" are loaded through
            // UILApplication.loadIcon, but the image view is registered as the icon view whenever
            // an icon exists.
            if (unified_native_ad.getIcon() != null) {
                if (unified_native_ad.getIcon().getUri().toString().startsWith("http")) {
                    UILApplication.loadIcon(app_context, ad_image, unified_native_ad.getIcon().getUri().toString());
                }
                adview_unified.setIconView(ad_image);
            }
            // Called after every asset view is registered, so the ad is bound to the finished
            // view.
            adview_unified.setNativeAd(unified_native_ad);
            // mainview is replaced as well, so both fields point to the ad view.
            mainview = adview_unified;
        } catch (Exception e) {
            // Any failure, such as a bad cast or a missing view id, is logged to Crashlytics and
            // swallowed; the ad stays stored.
            Crashlytics.logException(e);
        }
    }
}
