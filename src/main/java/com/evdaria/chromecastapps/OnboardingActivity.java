/*
 * Runs the app's launch screen, choosing between a returning-user path and a first-run path from
 * stored preferences and any deep link. On first run it shows a two-page tutorial and waits for a
 * CONNECTED event before downloading the remote database. If that HTTP download fails, it signs in
 * anonymously to Firebase and fetches the same file from Storage. Returning users run a quick
 * blog-post sync instead. Both paths then preload items and report each finished step to an
 * OnBoardingContinueLock, whose release shows or auto-taps the start button. Start shows a loaded
 * interstitial or finishes at once, storing the completion flags and opening ScreenPosts.
 */
package com.evdaria.chromecastapps;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class OnboardingActivity extends AppCompatActivity
{
	/**
	 * Set only by setTutorialPager on the first-run path and nulled in onDestroy, so the
	 * connectivity listener tests it for null to tell which path is active.
	 */
	private ViewPager pager;
	private FragmentStatePagerAdapter adapter;
	private BroadcastReceiver check_internet_receiver;
	private InterstitialAdCustom mInterstitialCustom;
	private Button next,start;
	private Uri deep_link_uri;
	private FrameLayout navigation; //contains buttons: next and start
	/**
	 * is_first_execution is passed to ScreenPosts as the FIRST_TIME extra; tutorial_showed is read
	 * once in onCreate and decides what the lock's release does.
	 */
	private boolean is_first_execution, tutorial_showed;
	private String destination,
		source;
	private AsyncPreferences preferences;
	private Handler timeout_handler;
	private BlogPostsSync mBlogPostsSyncTask;
	/**
	 * Collects the progress steps reported from this class (loading screen visible, interstitial
	 * finished, file downloaded, items preloaded) and calls back OnReleased.
	 */
	private OnBoardingContinueLock mOnBoardingContinueLock;
	/**
	 * Set at the very end of onDestroy. Async callbacks check it because their WeakReference can
	 * still resolve after destruction, until the activity is collected.
	 */
	private boolean is_destroyed=false;
	private boolean is_download_started=false;

	/**
	 * Preference keys; both are written true only in finishOnboarding, and TUTORIAL_WAS_SHOWED is
	 * reset to false when preloading fails.
	 */
	public static final String   TUTORIAL_WAS_SHOWED="tutorial_was_showed",
		NEW_DB_VERSION_DOWNLOADED="new_db_version_downloaded";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences= AsyncPreferences.getInstance(getApplication());
		setContentView(R.layout.activity_onboarding);

		//get the deep link if exits
		deep_link_uri = getIntent().getData();

		//check if app is being opened from a notification
		String from_notification=getIntent().getStringExtra("source");
		if (from_notification!=null && from_notification.equals(UILApplication.PUSH_NOTIFICATION_SOURCE))
			((UILApplication)getApplicationContext()).is_comming_from_notification =true;

		//was the tutorial shown? Was a new db version downloaded without errors?
		tutorial_showed=preferences.getBoolean(TUTORIAL_WAS_SHOWED,false);
		// Both flags default to false, so a fresh install with nothing stored always fails the
		// returning-user test below unless a deep link is present.
		Boolean new_db_version_downloaded=preferences.getBoolean(NEW_DB_VERSION_DOWNLOADED,false);
		// The default is the current remote database string itself, so with no stored value the
		// comparison is equal. Only a stored value from an older database string makes it unequal,
		// which also deletes the local database on the first-run path.
		String downloaded_db=preferences.getString("downloaded_db",getString(R.string.downloadable_remote_db));
		String downloadable_db=getString(R.string.downloadable_remote_db);

		// Obtain the FirebaseAnalytics instance.
		FirebaseAnalytics.getInstance(this);


		//for the UI
		next= findViewById(R.id.next);
		start= findViewById(R.id.start);
		navigation= findViewById(R.id.navigation);

		//for the OnboardingContinueLock
		mOnBoardingContinueLock=setOnboardingContinueLockListeners();

		//check if at least db version was not downloaded yet. always the remote version is the one we want to have
		if ((tutorial_showed && new_db_version_downloaded && downloaded_db.equals(downloadable_db)) || deep_link_uri!=null)
		{
			// Reached when all three stored conditions hold, or whenever a deep link is present,
			// even on a first launch. In that case the tutorial and the database download are both
			// skipped.
			next.setVisibility(View.INVISIBLE);
			is_first_execution=false;

			//declare the deeplink case
			if (deep_link_uri!=null)
			{
				String deep_link_string=deep_link_uri.toString();

				//add a slash if there's none
				if (!deep_link_string.endsWith("/"))
				{
					// A link with no path gains a trailing slash here, so getPath yields "/" and
					// it falls through to the sync below. A link with a path, such as ".../post",
					// becomes ".../post/" and opens that post.
					deep_link_string=deep_link_string+"/";
				}

				((UILApplication)getApplication()).userAction("Deep_link_comming",deep_link_string);

				Uri uri_managed = Uri.parse(deep_link_string);
				String local_path_url= uri_managed.getPath();

				//a link with a path opens the post directly
				if (!local_path_url.equals("") && !local_path_url.equals("/"))
				{

					// The post screen is started from the application context, so
					// FLAG_ACTIVITY_NEW_TASK is required. The link with its trailing slash is
					// passed as the "link" extra.
					Intent open_post = new Intent(getApplicationContext(), ScreenFullPost.class);
					open_post.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					open_post.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					open_post.addCategory(Intent.CATEGORY_HOME);
					open_post.putExtra("link", deep_link_string);
					getApplication().startActivity(open_post);

					// Returning here skips the interstitial load and the click listeners. This
					// activity ends without ever reporting to the lock.
					finish();
					return;
				}
			}
			// Returning users and root-path deep links sync posts here.
			setStartBlogPostsSyncListener();

			// On this path the loading screen counts as visible at once; on first run the same
			// step is only reported when next is tapped or a page is swiped.
			mOnBoardingContinueLock.setLoadingScreenVisible();
		}
		else
		{
			//remove the main database if a different db version was downloaded before
			if (!downloaded_db.equals(downloadable_db))
				this.deleteDatabase(UILApplication.getMetadata(OnboardingActivity.this,"DATABASE"));

			((UILApplication)getApplication()).userAction("First_time_visit","");
			// The database deletion above happens only on this first-run path, before the tutorial
			// pager is built.
			is_first_execution=true;

			// start get all ip for first time from here
			new IpJsonDataParse().execute();

			//for the pager
			setTutorialPager();
			// The navigation frame holding next and start is shown only on first run; the
			// returning path relies on the lock auto-tapping start.
			navigation.setVisibility(View.VISIBLE);

		}

		//interstitial first start
		if (((UILApplication)getApplication()).areAdsEnabled())
		{
			((UILApplication)getApplication()).userAction("User_Case_No_first_ads_enabled","");
			// Uses the first-start ad unit whenever the tutorial was never completed. That
			// includes a deep-link launch that skipped the tutorial.
			loadInterstitial(!tutorial_showed);
		}
		else
		{
			((UILApplication)getApplication()).userAction("User_Case_No_first_ads_disabled","");
			// With ads disabled, the interstitial step is marked finished immediately so the lock
			// does not wait on an ad that is never requested.
			mOnBoardingContinueLock.setInterstitialLoadingProcessFinished();
		}

		/**
		 * Set listeners
		 */
		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);
		// Hides next, shows the spinner, jumps to page 1 and reports the loading-screen step. Once
		// next is hidden, onPageSelected stops re-triggering this.
		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnboardingActivity activity = activityRef.get();
				if (activity != null)
				{
					next.setVisibility(View.INVISIBLE);
					activity.findViewById(R.id.startbtnProgressBar).setVisibility(View.VISIBLE);
					pager.setCurrentItem(1, true);
					mOnBoardingContinueLock.setLoadingScreenVisible();
				}
			}
		});

		start.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnboardingActivity activity = activityRef.get();
				if (activity != null)
				{
					// The enabled check matters because callOnClick from the lock runs this
					// listener even on a disabled view. Disabling here makes a later tap or a
					// second auto-click do nothing.
					if (v.isEnabled())
					{
						v.setEnabled(false);

						// When an ad is ready, the white overlay covers the screen and
						// finishOnboarding runs later from onAdClosed rather than here.
						if (mInterstitialCustom != null && mInterstitialCustom.isLoaded())
						{
							activity.findViewById(R.id.white_over_layer).setVisibility(View.VISIBLE);
							mInterstitialCustom.show();
						}
						else
						{
							finishOnboarding();
						}
					}
				}
			}
		});
	}

	/**
	 * Modify the first elements on the ddbb
	 */

	private void forceFirstItems()
	{
		// Each string in the array is passed to updateAsNewArticle in array order; an empty array
		// changes nothing. This runs only after a successful database download.
		String[] forced_first_items=getResources().getStringArray(R.array.forced_first_items);
		for (int i = 0; i < forced_first_items.length; i++)
		{
			String item = forced_first_items[i];
			((UILApplication)getApplication()).updateAsNewArticle(item);
		}
	}

	/**
	 * Loads database from server and preloads the first items
	 */
	private void launchDownloadDbAndPreloadItems()
	{
		// One download per screen, so a second download never writes into the same file.
		if (is_download_started) return;
		is_download_started=true;
		// Kept in fields rather than locals because the failure callback reads source back through
		// the weak reference to start the Firebase fallback.
		source=getString(R.string.downloadable_remote_db);
		// The file name comes from the manifest metadata "DATABASE", the same name deleted in
		// onCreate and written by the Firebase path.
		destination= getDatabasePath(UILApplication.getMetadata(getApplicationContext(),"DATABASE")).toString();

		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);

		DownloadFile task = new DownloadFile(source,destination);
		task.setListener(new DownloadFile.DownloadFileListener()
		{
			@Override
			public void onFailDownload()
			{
				// On failure the same URL is retried through Firebase Storage. is_download_started
				// stays true, so later CONNECTED events never restart the HTTP download.
				if (activityRef.get() != null && !activityRef.get().is_destroyed && !activityRef.get().isFinishing())
				{
					Log.d("apps_guides", "Remote file downloading failure :(!");
					((UILApplication) activityRef.get().getApplication()).userAction("Downloaded_db_from_server_failed", "");
					activityRef.get().authAndDownloadDbFromFirebase(activityRef.get().source);
					return;
				}
				else
					return;
			}

			@Override
			public void onSuccessDownload()
			{
				if (activityRef.get() != null && !activityRef.get().is_destroyed && !activityRef.get().isFinishing())
				{
					Log.d("apps_guides", "Remote file downloading success!");
					((UILApplication) activityRef.get().getApplication()).userAction("Downloaded_db_from_server_success", "");

					// Storing the downloaded database string makes the next launch's comparison in
					// onCreate match. Next the file step is reported, the forced items are marked,
					// and preloading starts.
					activityRef.get().preferences.putString("downloaded_db", activityRef.get().getString(R.string.downloadable_remote_db));

					activityRef.get().mOnBoardingContinueLock.setFileDownloaded();
					activityRef.get().forceFirstItems();
					activityRef.get().launchPreloadItems();
					return;
				}
				else
					return;

			}
		});
		task.startDownload();

	}

	/**
	 * Launches the process which preloads items
	 */
	private void launchPreloadItems()
	{
		// Shared by both paths: after a database download on first run, and after the blog sync
		// for returning users.
		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);
		PreloadItemsActivityTask preloadItemsTask = new PreloadItemsActivityTask((UILApplication)getApplicationContext(), new PreloadItemsActivityTask.PreloadItemsListener()
		{
			@Override
			public void onPreloadSuccessFinished()
			{
				// Success only checks for destruction, so the step is still reported while the
				// activity is finishing.
				if (activityRef.get()==null || activityRef.get().is_destroyed)
					return;
				activityRef.get().mOnBoardingContinueLock.setItemsPreloaded();
			}

			@Override
			public void onPreloadFailFinished()
			{
				if (activityRef.get() != null && !activityRef.get().is_destroyed && !activityRef.get().isFinishing())
				{
					// Clearing the tutorial flag sends the next launch through the first-run path
					// again. The app's launch intent is then started with CLEAR_TOP.
					activityRef.get().preferences.putBoolean(TUTORIAL_WAS_SHOWED, false);

					//launch main activity again if possible
					Intent mStartActivity = activityRef.get().getApplicationContext().getPackageManager().getLaunchIntentForPackage(activityRef.get().getApplicationContext().getPackageName());
					mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activityRef.get().getApplicationContext().startActivity(mStartActivity);
					return;
				}
				else
					return;
			}
		});
		preloadItemsTask.execute();
	}

	/**
	 * Signs in anonymously in Firebase and then downloads the database file
	 * @param firebase_file_http_url url of the database file
	 */
	private void authAndDownloadDbFromFirebase(final String firebase_file_http_url)
	{
		// Storage reads happen only after an anonymous sign-in completes, so the download is
		// chained inside the completion callback.
		final FirebaseAuth mAuth=FirebaseAuth.getInstance();

		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);

		//sign in anonymously and then download the database.
		// The listener is bound to this activity, so the Tasks API drops it when the activity
		// stops.
		mAuth.signInAnonymously().addOnCompleteListener(OnboardingActivity.this, new OnCompleteListener<AuthResult>()
		{
			@Override
			public void onComplete(@NonNull Task<AuthResult> task)
			{
				if (activityRef.get()==null ||  activityRef.get().is_destroyed)
				{
					return;
				}

				if (task.isSuccessful())
				{
					activityRef.get().downloadDbFileFromFirebase(firebase_file_http_url);
				}
				else
				{
					((UILApplication)activityRef.get().getApplication()).userAction("Downloaded_db_from_Firebase_auth_error","");

					// The error message is passed as an int resource id in the "Error_msg" extra.
					// NEW_TASK is needed because the start goes through the application context.
					Intent go_intent = new Intent(activityRef.get().getApplicationContext(), InternetError.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					go_intent.putExtra("Error_msg",R.string.unexpected_download_error);
					activityRef.get().getApplicationContext().startActivity(go_intent);
				}
			}
		});
	}

	/**
	 * Called after authentication in firebase.
	 * Downloads the database file from Firebase storage
	 */
	private void downloadDbFileFromFirebase(String firebase_file_http_url)
	{

		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);

		// Create a storage reference from our app
		FirebaseStorage storage = FirebaseStorage.getInstance();
		String path=null;
		try {
			// Only the path part of the remote URL is kept and appended to the bucket string
			// resource, so the same object name is looked up in Storage.
			path = new URL(firebase_file_http_url).getPath();
		} catch (MalformedURLException e) {}
		StorageReference storageRef = storage.getReferenceFromUrl(this.getString(R.string.firebase_bucket)+path);

		String destination_file_path=getDatabasePath(UILApplication.getMetadata(getApplicationContext(),"DATABASE")).toString();

		File destination_file = new File(destination_file_path);
		File dest_file_dir= new File(destination_file.getParent());

		// mkdirs also returns false when the directory already exists, which is the usual case
		// after a failed HTTP attempt, so this result is only logged.
		boolean file_dires_where_created=dest_file_dir.mkdirs();
		if (!file_dires_where_created)
		{
			Log.d("File_Dirs","Result not expected creating dirs");
		}

		// The file is written straight to the database path, the same destination the HTTP
		// download used.
		storageRef.getFile(destination_file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
		{
			@Override
			public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
			{
				if (activityRef.get()==null || activityRef.get().is_destroyed)
				{
					return;
				}

				((UILApplication)activityRef.get().getApplication()).userAction("Downloaded_db_from_Firebase_success","");

				activityRef.get().preferences.putString("downloaded_db", activityRef.get().getString(R.string.downloadable_remote_db));

				// Same order as the HTTP success path: report the file step, mark the forced
				// items, then preload.
				activityRef.get().mOnBoardingContinueLock.setFileDownloaded();
				activityRef.get().forceFirstItems();
				activityRef.get().launchPreloadItems();
			}
		}).addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(@NonNull Exception exception)
			{
				if (activityRef.get()==null || activityRef.get().is_destroyed)
				{
					return;
				}

				//error
				((UILApplication)activityRef.get().getApplication()).userAction("Downloaded_db_from_Firebase_error","");

				Intent go_intent = new Intent(activityRef.get().getApplicationContext(), InternetError.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				go_intent.putExtra("Error_msg",R.string.unexpected_download_error);
				activityRef.get().getApplicationContext().startActivity(go_intent);
			}
		});
	}

	@Override
	protected void onStart()
	{
		// The listener is registered on every start and removed in onStop, so connectivity changes
		// are only handled while the screen is visible.
		super.onStart();

		final WeakReference<OnboardingActivity> activityRef = new WeakReference<>(this);

		ConnectivityChangeListener mConnectivityChangeListener = new ConnectivityChangeListener()
		{
			@Override
			public void onConnectionChange(ConnectivityEvent event)
			{
				if (activityRef.get()==null)
				{
					return;
				}

				if (event.getState() == ConnectivityState.CONNECTED)
				{
					// A non-null pager means first run. The first CONNECTED event while the pager
					// is shown starts the download; later ones only show next again.
					if (activityRef.get().pager!=null && activityRef.get().pager.getVisibility()!=View.GONE)
					{
						activityRef.get().findViewById(R.id.next).setVisibility(View.VISIBLE);
						activityRef.get().launchDownloadDbAndPreloadItems();
					}
					// The error overlay is hidden on any reconnection, on either path.
					activityRef.get().findViewById(R.id.internet_error_layout).setVisibility(View.INVISIBLE);
				}
				else
				{
					// On first run, losing the connection hides next and shows the error overlay.
					// On the returning path, it just stops the lock from waiting for an ad.
					if (activityRef.get().pager!=null)
					{
						activityRef.get().findViewById(R.id.next).setVisibility(View.INVISIBLE);
						activityRef.get().findViewById(R.id.internet_error_layout).setVisibility(View.VISIBLE);

						//track no internet error
						((UILApplication)activityRef.get().getApplication()).userAction("NoInternet_show_erroractivity","");
					}
					else
					{
						//no internet: stop waiting for the interstitial
						//track no internet error
						((UILApplication)activityRef.get().getApplication()).userAction("NoInternet_AvoidInterstitials","");
						activityRef.get().mOnBoardingContinueLock.setInterstitialLoadingProcessFinished();
					}
				}
			}
		};

		// register for connectivity events
		ConnectionBuddy.getInstance().registerForConnectivityEvents(this, mConnectivityChangeListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		((UILApplication)getApplication()).cancelNotifications();

		// The interstitial wrapper is paused and resumed with the activity; it stays null when ads
		// are disabled.
		if (mInterstitialCustom != null)
		{
			mInterstitialCustom.resume();
		}
	}

	@Override
	protected void onPause()
	{
		/**
		 * Call Interstitial pause method
		 */
		if (mInterstitialCustom != null)
		{
			mInterstitialCustom.pause();
		}

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// unregister to connectivity events
		ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		//destroy all possible object that needs to be destroyed
		if (adapter!=null)
		{
			adapter=null;
		}

		if (pager!=null)
		{
			pager.removeAllViews();
			pager.setAdapter(null);
			pager=null;
		}

		next.setOnClickListener(null);
		next=null;

		start.setOnClickListener(null);
		start=null;

		navigation=null;

		if (mInterstitialCustom != null)
		{
			mInterstitialCustom.destroy();
		}

		mOnBoardingContinueLock.destroy();

		mOnBoardingContinueLock=null;

		if (mBlogPostsSyncTask!=null)
			mBlogPostsSyncTask.destroy();
		mBlogPostsSyncTask=null;

		is_destroyed=true;

		preferences=null;

		super.onDestroy();
	}

	private void loadInterstitial(boolean is_first_start)
	{
		//load the adds to be displayed at the end of the activity
		String interstitial_id;

		// A fixed ad unit id is used whenever a debugger is attached; otherwise one of two string
		// resources is chosen by is_first_start.
		if (Debug.isDebuggerConnected())
			interstitial_id = "ca-app-pub-3940256099942544/1033173712";
		else
		{
			if (is_first_start)
				interstitial_id = getString(R.string.interstitial_id_FIRST_START);
			else
				interstitial_id = getString(R.string.interstitial_id_NEXT_STARTS);
		}

		// A load or a load failure both mark the interstitial step finished, so the lock never
		// blocks on a bad ad. Closing the ad completes onboarding.
		mInterstitialCustom = new InterstitialAdCustom(this, interstitial_id, new InterstitialAdCustom.Listener()
		{
			@Override
			public void onAdLoaded()
			{
				mOnBoardingContinueLock.setInterstitialLoadingProcessFinished();
			}

			@Override
			public void onAdFailedToLoad()
			{
				mOnBoardingContinueLock.setInterstitialLoadingProcessFinished();
			}

			@Override
			public void onAdClosed()
			{
				finishOnboarding();
			}
		});
		mInterstitialCustom.requestOneWithTimeout();
	}

	private void openNextActivity()
	{
		// CLEAR_TASK together with NEW_TASK empties the task, so back from ScreenPosts does not
		// return here.
		Intent go_main = new Intent(getApplicationContext(), ScreenPosts.class);
		go_main.putExtra("FIRST_TIME",is_first_execution);
		go_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getApplicationContext().startActivity(go_main);
	}

	/**
	 * Both flags become true here. The next launch still also needs a matching downloaded_db value
	 * to take the returning path.
	 */
	private void finishOnboarding()
	{
		//set the stored preference
		preferences.putBoolean(TUTORIAL_WAS_SHOWED,true);
		preferences.putBoolean(NEW_DB_VERSION_DOWNLOADED,true);

		//open the next activity
		openNextActivity();

		//destroy this activity
		finish();
	}

	/**
	 * Assigns the field as well as returning it, so the onCreate assignment stores the same
	 * object.
	 */
	private OnBoardingContinueLock setOnboardingContinueLockListeners()
	{
		mOnBoardingContinueLock=new OnBoardingContinueLock(new OnBoardingContinueLock.OnboardingContinueLockListener()
		{
			@Override
			public void OnReleased()
			{
				// On first run, release swaps the spinner for the start button only if the spinner
				// is showing, that is, once next was tapped or a page swiped; otherwise nothing
				// changes here. For returning users, start is tapped automatically.
				if (!tutorial_showed)
				{
					ProgressBar startbtnProgressBar = findViewById(R.id.startbtnProgressBar);
					if (startbtnProgressBar.getVisibility()==View.VISIBLE)
					{
						startbtnProgressBar.setVisibility(View.INVISIBLE);
						start.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					start.callOnClick();
				}
			}

			@Override
			public void OnUpdate(int current_step, int total_steps)
			{

			}
		});
		return mOnBoardingContinueLock;
	}

	private void setTutorialPager()
	{
		// getCount is 2, so only positions 0 and 1 are requested and each gets a new fragment.
		this.adapter= new FragmentStatePagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				switch (position)
				{
					case 0:
						return new OnboardingFragment1();
					case 1:
						return new OnboardingFragment2();
					default:
						return null;
				}
			}

			@Override
			public int getCount()
			{
				return 2;
			}

		};

		this.pager= findViewById(R.id.screenposts_pager);
		this.pager.setAdapter(adapter);

		this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Swiping to any page while next is visible acts like tapping next, so swiping and
				// tapping lead to the same loading state.
				if (OnboardingActivity.this.next.getVisibility()==View.VISIBLE)
				{
					OnboardingActivity.this.next.callOnClick();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	private void setStartBlogPostsSyncListener()
	{
		// In quick mode the sync reports the file step and starts preloading whether or not it
		// succeeded, since successful is only forwarded to the base listener.
		mBlogPostsSyncTask=new BlogPostsSync((UILApplication) getApplicationContext(), getString(R.string.main_notifications_feed),new BlogPostsSyncListener()
		{
			@Override
			public void onDataFetched(List<AppArticle> articles)
			{
				super.onDataFetched(articles);
			}

			@Override
			public void onSyncFinished(boolean successful)
			{
				super.onSyncFinished(successful);
				((UILApplication)getApplication()).userAction("Data sync opening app","");
				mOnBoardingContinueLock.setFileDownloaded();
				launchPreloadItems();
			}
		});
		mBlogPostsSyncTask.setQuickMode(true);
		mBlogPostsSyncTask.execute();
	}
}
