/*
 * Holds onboarding back until four conditions are met: the loading screen is shown, the
 * interstitial has finished or timed out, the DB file is downloaded, and the items are preloaded.
 * Each setter sets its flag, counts it only the first time, and calls checkRelease. checkRelease
 * reports progress and calls OnReleased once all four flags are true.
 */
package com.evdaria.chromecastapps;

import android.util.Log;

public class OnBoardingContinueLock {

	/**
	 * Must equal the number of flags checked in checkRelease so that progress can reach the total.
	 */
	public static int ALL_STEPS_COUNT = 4;
	/**
	 * Counts distinct conditions met: a repeated call, or a timeout after finishing, adds
	 * nothing.
	 */
	private int current_step;

	private boolean is_loading_screen_visible = false;
	private boolean is_insterstitial_loading_process_finished = false;
	/**
	 * Setting this field directly skips both the step count and checkRelease.
	 */
	public boolean is_file_downloaded = false;
	private boolean are_items_preloaded = false;

	private boolean released = false;

	private OnboardingContinueLockListener listener;
	
	public OnBoardingContinueLock(OnboardingContinueLockListener listener) {
		this.current_step = 0;
		this.listener = listener;
	}

	// PUBLIC method
	
	public void setLoadingScreenVisible(){
		Log.d("apps_guides", "Loading screen is visible");
		if (!is_loading_screen_visible) current_step++;
		is_loading_screen_visible = true;
		checkRelease();
	}
	
	public void setInterstitialLoadingProcessFinished(){
		Log.d("apps_guides", "Interstitial loading process set as done");
		if (!is_insterstitial_loading_process_finished) current_step++;
		is_insterstitial_loading_process_finished = true;
		checkRelease();
	}
	
	public void setInterstitialLoadingProcessTimedOut(){
		Log.d("apps_guides", "Interstitial loading process set as Timedout");
		// Shares its flag with the finished case, so whichever of the two arrives first is the one
		// counted.
		if (!is_insterstitial_loading_process_finished) current_step++;
		is_insterstitial_loading_process_finished = true;
		checkRelease();
	}
	
	public void setFileDownloaded(){
		Log.d("apps_guides", "The required DB file is downloaded");
		if (!is_file_downloaded) current_step++;
		is_file_downloaded = true;
		checkRelease();
	}
	
	public void setItemsPreloaded(){
		Log.d("apps_guides", "The items has been preloaded");
		if (!this.are_items_preloaded) current_step++;
		this.are_items_preloaded = true;
		checkRelease();
	}

	// Private method
	
	private void checkRelease(){

		Log.d("apps_guides", "\n\nis_loading_screen_visible: " +
				(is_loading_screen_visible ? "true" : "false") +
				"\nis_insterstitial_loading_process_finished: " +
				(is_insterstitial_loading_process_finished ? "true" : "false") +
				"\nis_file_downloaded: " +
				(is_file_downloaded ? "true" : "false") +
				"\nare_items_preloaded: " +
				(are_items_preloaded ? "true" : "false") +
				"\nreleased: " +
				(released ? "true" : "false") +
				"\n");
		
		listener.OnUpdate(current_step, ALL_STEPS_COUNT);

		// released is not checked here, so any setter called after release makes OnReleased fire
		// again.
		if(
				this.is_loading_screen_visible &&
				this.is_insterstitial_loading_process_finished  &&
				this.is_file_downloaded &&
				this.are_items_preloaded
				){

			Log.d("apps_guides", "Onboarding lock released!");
			this.released = true;
			listener.OnReleased();
		}

	}
	
	//PUBLIC
	public boolean isReleased(){
		return this.released;
	}
	
	/**
	 * Once the listener is cleared, any later setter fails with a NullPointerException in
	 * checkRelease.
	 */
	public void destroy(){
		this.listener = null;
	}

	public interface OnboardingContinueLockListener{

		void OnReleased();

		void OnUpdate(int current_step, int total_steps);

	}
}
