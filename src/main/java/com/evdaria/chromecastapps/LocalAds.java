/*
 * Builds a list of house ads from string-array resources named default_ad_0, default_ad_1 and so
 * on, and returns a freshly inflated view of a random one. The constructor reads those arrays in
 * index order and stops at the first one it cannot read. getInstance creates the single instance
 * on first use and keeps it. getRandomAdView picks an entry, and the inner class fills the
 * ad_native_ad layout and sets its button to open that entry's url.
 */
package com.evdaria.chromecastapps;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LocalAds {
	
	private static LocalAds instance = null;
	private Random randomGenerator;
	
	private Application context;
	private List<LocalAd> local_ads = new ArrayList<>();
	
	private LocalAds(Application context) {
		
		this.context = context;
		randomGenerator = new Random();

		String package_name = context.getPackageName();
		String current_app_name = context.getResources().getString(R.string.app_name);
		
		// The loop has no condition and ends only through the return below. For a missing name,
		// getIdentifier yields 0, getStringArray then throws, and the catch clears ad_array.
		// Example: if default_ad_0 and default_ad_1 exist, two ads are loaded and the lookup at
		// i=2 ends the scan. An array with fewer than five items also throws, which ends the scan
		// there too.
		for(int i=0;true;i++){

			int new_resource_id = context.getResources().getIdentifier("default_ad_" + i, "array", context.getPackageName());
			String[] ad_array;

			try {
				LocalAd new_ad = new LocalAd();
				ad_array = context.getResources().getStringArray(new_resource_id);

				//Replacements
				new_ad.title = ad_array[0].replace("%current_app_name%", current_app_name);
				new_ad.description = ad_array[1].replace("%current_app_name%", current_app_name);
				new_ad.call_to_action = ad_array[2];
				new_ad.icon = ad_array[3];
				new_ad.url = ad_array[4].replace("%package_name%", package_name);

				local_ads.add(new_ad);
			} catch (Exception e){
				ad_array = null;
			}

			if(ad_array == null)
				return;
		}

	}

	/**
	 * The instance is created lazily without synchronization, and the Application passed on the
	 * first call is the one kept; arguments to later calls are not used.
	 */
	public static LocalAds getInstance(Application context){
		if(instance == null)
			instance = new LocalAds(context);
		
		return instance;
	}

	public View getRandomAdView(){
		// nextInt needs a positive bound, so this throws IllegalArgumentException when no
		// default_ad_ arrays were found.
		int random_ad_index = this.randomGenerator.nextInt(this.local_ads.size());
		return local_ads.get(random_ad_index).getView();
	}
	
	private class LocalAd{
		public String title;
		public String description;
		public String call_to_action;
		public String icon;
		public String url;
		private View view = null;

		/**
		 * Inflates a new view on every call, replacing the one kept in view. The icon is looked up
		 * by drawable name, and getIdentifier gives 0 when no drawable has that name.
		 */
		public View getView(){

			view = LayoutInflater.from(LocalAds.this.context).inflate(R.layout.ad_native_ad, null);

			TextView title_tv = view.findViewById(R.id.art_title);
			title_tv.setText(title);

			TextView description_tv = view.findViewById(R.id.description);
			description_tv.setText(description);

			TextView call_to_action_tv = view.findViewById(R.id.ad_cta_btn);
			call_to_action_tv.setText(call_to_action);

			int resource_id = LocalAds.this.context.getResources().getIdentifier(this.icon, "drawable", LocalAds.this.context.getPackageName());
			ImageView icon_iv = view.findViewById(R.id.ad_image);
			icon_iv.setImageResource(resource_id);

			view.findViewById(R.id.ad_cta_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The activity is started from the Application context rather than an
					// Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LocalAds.this.context.startActivity(i, null);
				}
			});

			return view;
		}

	}
}
