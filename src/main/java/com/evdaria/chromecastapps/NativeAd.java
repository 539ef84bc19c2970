/*
 * Wraps a single AdMob unified native ad request behind a placeholder view. The constructor
 * inflates an empty container. request() creates the manager and starts an AdLoader. On load, or
 * on failure with a random LocalAds view used instead, setAdView puts the new view in the
 * placeholder's place within its parent. destroy detaches the view and makes any later callbacks
 * return early. Calls go in this order: construct, request once, then getAdView until destroy.
 */
package com.evdaria.chromecastapps;

import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.lang.ref.WeakReference;

public class NativeAd {

	/**
	 * 1800 seconds, used by isTimedOut.
	 */
	public static final int MAX_TIME_SECONDS = 60 * 30; //30 minutes
	private static final int LOCAL_AD = 6; //Local ads have 6 as type identifier
	
	private int ad_type;
	private boolean is_ad_requested = false;
	private boolean is_ad_loaded = false;
	/**
	 * Starts as the empty placeholder, is replaced by the ad view when it arrives, and is null
	 * after destroy.
	 */
	private View native_container = null;

	AdmobAdvancedNativeCustomManager ad_manager;
	UILApplication app_context;
	private Long request_ts;
	private boolean is_destroyed = false;
	
	public NativeAd(UILApplication context){

		this.app_context = context;

		//Create an empty frame as the container:
		native_container = View.inflate(context, R.layout.ad_empty, null);

	}
	
	
	public boolean is_loaded(){
		return is_ad_loaded;
	}
	
	public boolean is_requested(){
		return is_ad_requested;
	}

	public void request(){

		if(native_container==null)
			throw new RuntimeException("You are trying to request after call 'destroy'");

		if(is_requested())
			throw new RuntimeException("Trying to request a previous requested ad");

		// isTimedOut unboxes this Long, so it must be called only after request() has set it.
		request_ts = getCurrentTSSeconds();

		ad_manager = new AdmobAdvancedNativeCustomManager(app_context);
		Log.d("apps_guides", "Native Ad requested");
		load_advanced_admob();

	}

	public void destroy(){

		is_destroyed = true;

		if(native_container!=null){

			// Clearing the parent also removes any other children it holds, not only this
			// container.
			if(native_container.getParent()!=null)
				((ViewGroup) native_container.getParent()).removeAllViews();
			
			((ViewGroup) native_container).removeAllViews();
			native_container = null;

		}
		
		// No manager exists before request(), nor after a first destroy.
		if (ad_manager != null)
			ad_manager.destroy();
		ad_manager = null;

	}

	public View getAdView(){

		if(native_container==null)
			throw new RuntimeException("You are trying to getView after call 'destroy()' or before 'request()' ad");

		return native_container;

	}
	
	//If not loaded, is 'undefined'
	public int getType(){
		return ad_type;
	}

	private void load_advanced_admob() {

		try {
			is_ad_requested = true;

			String ADMOB_AD_UNIT_ID = app_context.getString(R.string.admob_advanced_ad_unit_id);

			// A separate ad unit id is used while a debugger is attached.
			if (Debug.isDebuggerConnected())
				ADMOB_AD_UNIT_ID = app_context.getString(R.string.admob_advanced_ad_unit_id_debug);

			//It is important to use a "weak reference" so the garbage collector is able to release the activity if it is not in use...
			final WeakReference<NativeAd> nativeAdRef = new WeakReference<NativeAd>(this);

			AdLoader adLoader = new AdLoader.Builder(app_context, ADMOB_AD_UNIT_ID)
					.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {

							NativeAd local_native_ad = nativeAdRef.get();

							// The loader can call back after destroy; the is_destroyed flag makes
							// such late results be dropped.
							if (local_native_ad==null || local_native_ad.is_destroyed)
								return; //Means that this ad has been destroyed (previously)

							local_native_ad.app_context.userAction("native_advanced_unified_admob_loaded", "admob native advanced ad loaded");

							local_native_ad.ad_manager.setAd(ad);
							local_native_ad.setAdView(local_native_ad.ad_manager.getItemView());
						}

					}).withAdListener(new AdListener() {

				@Override
				public void onAdFailedToLoad(int errorCode) {

					NativeAd local_native_ad = nativeAdRef.get();

					if(local_native_ad==null || local_native_ad.is_destroyed)
						return; //Means that this ad has been destroyed (previously)

					// ad_type is set only on this fallback path; after a successful AdMob load it
					// stays at its default 0.
					local_native_ad.ad_type = LOCAL_AD;
					local_native_ad.setAdView(LocalAds.getInstance(local_native_ad.app_context).getRandomAdView());
					
					local_native_ad.app_context.userAction("native_advanced_admob_failed", "Admob native advanced ad failed");
					
					Log.e("apps_guides", "The previous Native Advanced ad failed to load.");
				}

			}).build();

			adLoader.loadAd(new AdRequest.Builder().build());

		} catch (IllegalStateException e){
			Log.e("apps_guides", "The ad size is set more than one time.");
		}

	}

	public boolean isTimedOut(){
		// Example: requested at t=1000 s, it counts as timed out once the current time passes 2800
		// s.
		return request_ts + MAX_TIME_SECONDS < getCurrentTSSeconds();
	}

	private long getCurrentTSSeconds(){
		return System.currentTimeMillis()/1000;
	}

	/**
	 * The swap in the layout happens only if the container is attached; otherwise the next
	 * getAdView simply returns ad_view.
	 */
	private void setAdView(View ad_view){

		this.is_ad_loaded = true;

		//I assume that only one single replacement is allowed
		if(native_container!=null && native_container.getParent()!=null)
			ViewGroupUtils.replaceView(native_container, ad_view);

		native_container = ad_view;
	}
}
