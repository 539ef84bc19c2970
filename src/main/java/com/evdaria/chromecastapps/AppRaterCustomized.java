package com.evdaria.chromecastapps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.ApplicationRatingInfo;
import org.codechimp.apprater.GoogleMarket;
import org.codechimp.apprater.Market;

/**
 * If the user has selected "Remind me later" than we should check if certain numbers of days or times
 * has passed by we show the alert dialog again.
 */
public class AppRaterCustomized {
    public final static String PREF_NAME = "apprater"; // shared pref name for storing the infos
    public final static String PREF_LAUNCH_COUNT = "launch_count";
    public final static String PREF_FIRST_LAUNCHED = "date_firstlaunch";
    public final static String PREF_APP_VERSION_CODE = "app_version_code";
    public final static String PREF_APP_VERSION_NAME = "app_version_name";
    public final static String PREF_DONT_SHOW_AGAIN = "dontshowagain";
    public final static String PREF_REMIND_LATER = "remindmelater";

    private final static int DAYS_UNTIL_PROMPT = 3; //Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7; //Min number of launches

    /**
     * Not final: setNumDaysForRemindLater and setNumLaunchesForRemindLater change these, and the
     * values stay in force for later app_launched calls in the same process.
     */
    private static int DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = 3; //Min number of days
    private static int LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = 7; //Min number of launches

    private static boolean isVersionCodeCheckEnabled = false; // re-show rater when version code change
    private static boolean isVersionNameCheckEnabled = false; // re-show rater when version name change
    private static boolean isDark = false; // dark theme flag
    private static boolean themeSet = false; // flag to know if a theme has been set or not
    private static boolean isCancelable = true; // flag set if the dialog is cancelable or not
    private static boolean hideNoButton = false; // hide the no button

    /**
     * This is the Market that the AppRater will use when sending the user to
     * the rating page. Google Play is the default.
     */
    private static Market market = new GoogleMarket();

    /**
     * Set once the rating screen has been started in this process; nothing here resets it.
     */
    public static boolean hasBeenShowed = false;

    public static void setVersionNameCheckEnabled(boolean enabled) {
        isVersionNameCheckEnabled = enabled;
    }

    public static void setVersionCodeCheckEnabled(boolean enabled) {
        isVersionCodeCheckEnabled = enabled;
    }

    public static void setNumDaysForRemindLater(int days) {
        DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = days;
    }

    public static void setNumLaunchesForRemindLater(int launches) {
        LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = launches;
    }

    /**
     * Hides or shows the no button.
     *
     * @param status true to hide the no button
     */
    public static void setDontRemindButtonVisible(boolean status) {
        hideNoButton = status;
    }

    /**
     * Sets the dialog to be cancelable or not
     *
     * @param cancelable true if the dialog can be canceled
     */
    public static void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
    }

    /**
     * Call this method in your parent Activity to check if the
     * Appirater prompt should be shown. Typically this method would
     * be called from your onStart(), onResume() or onCreateView
     * methods. It will increment the launch times of your application and
     * show the prompt according to the defaults which are:
     * 3 days or 7 uses. That is the prompt is shown once the application
     * has been launched 7 times or 3 days have passed since the first launch.
     * If you want to adjust this use the other @see app_launched method.
     *
     * @param mContext - The Context you are calling the method from
     */
    public static void app_launched(Context mContext) {
        app_launched(mContext, DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT);
    }

    /**
     * Call this method in your parent Activity to check if the
     * Appirater prompt should be shown. Typically this method would
     * be called from your onStart(), onResume() or onCreateView
     * methods. @see app_launched method
     * But this method allows you to change the remind me later behavior
     * by allowing  you to adjust the number of days and/or the number of app
     * launches a user has to do before the dialog will show again.
     *
     * @param mContext                   - The Context you are calling the method from
     * @param daysUntil                  - days since first launch before the prompt
     * @param launchesUntil              - launches before the prompt
     * @param daysUntilRemindMeLater     - days before the prompt after "remind me later"
     * @param launchesUntilRemindMeLater - launches before the prompt after "remind me later"
     */
    public static void app_launched(Context mContext, int daysUntil, int launchesUntil,
                                    int daysUntilRemindMeLater, int launchesUntilRemindMeLater) {
        // These static values stay set after this call, so later three-argument calls use them
        // too.
        setNumDaysForRemindLater(daysUntilRemindMeLater);
        setNumLaunchesForRemindLater(launchesUntilRemindMeLater);
        app_launched(mContext, daysUntil, launchesUntil);
    }


    /**
     * Counts one launch per call and starts the rating screen when either threshold is met.
     * Returns early, without counting, once don't-show-again is stored.
     */
    public static void app_launched(Context mContext, int daysUntil, int launchesUntil) {


        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        ApplicationRatingInfo appInfo = ApplicationRatingInfo.createApplicationInfo(mContext);

        if (isVersionNameCheckEnabled) {
            /* If version name/code has changed, reset the counters */
            if (!appInfo.getApplicationVersionName().equals(prefs.getString(PREF_APP_VERSION_NAME, "none"))) {
                editor.putString(PREF_APP_VERSION_NAME, appInfo.getApplicationVersionName());
                // resetData writes through its own editor. Because apply updates the in-memory
                // prefs at once, the reads below see a launch count of 0 and a first launch of
                // now.
                resetData(mContext);
                commitOrApply(editor);
            }
        }

        if (isVersionCodeCheckEnabled) {
            // Defaults to -1 so the first run with this check on counts as a change.
            if (appInfo.getApplicationVersionCode() != prefs.getInt(PREF_APP_VERSION_CODE, -1)) {
                editor.putInt(PREF_APP_VERSION_CODE, appInfo.getApplicationVersionCode());
                resetData(mContext);
                commitOrApply(editor);
            }
        }

        // The rating screen sets this as soon as any rating is picked.
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        } else if (prefs.getBoolean(PREF_REMIND_LATER, false)) {
            // After "remind later", the screen has already reset the launch count and first-launch
            // date, so these thresholds count from that moment.
            daysUntil = DAYS_UNTIL_PROMPT_FOR_REMIND_LATER;
            launchesUntil = LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER;
        }

        // Increment launch counter
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
        // 0 means no date is stored yet, so this launch becomes the first.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
        }

        Log.d("apps_guides", "Ratr: System.currentTimeMillis " + String.valueOf(System.currentTimeMillis()));
        Log.d("apps_guides", "Ratr: date_firstLaunch " + date_firstLaunch);
        Log.d("apps_guides", "Ratr: days " + String.valueOf(daysUntil));
        Log.d("apps_guides", "Ratr: days * 24 * 60 * 60 * 1000: " + String.valueOf(daysUntil * 24L * 60 * 60 * 1000));
        Log.d("apps_guides", "Ratr: (System.currentTimeMillis() >= date_firstLaunch + (days * 24 * 60 * 60 * 1000)): " + String.valueOf((System.currentTimeMillis() >= date_firstLaunch + (daysUntil * 24L * 60 * 60 * 1000))));

        // Show the rate dialog if ANY of the criteria is satisfied:
        // - launched enough number of times from first launch
        // - launched enough number of days from first launch
        if (launch_count >= launchesUntil || System.currentTimeMillis() >= date_firstLaunch + (daysUntil * 24L * 60 * 60 * 1000)) {
            showRateAlertDialog(mContext, editor);
        }

        // The incremented count and the first-launch date are saved even when the screen was
        // started.
        commitOrApply(editor);
    }

    /**
     * Starts the screen directly, without checking or changing any counters.
     */
    public static void showRateDialog(Context mContext) {
        showRateAlertDialog(mContext, null);
    }

    /**
     * Launches the Market to the proper application location
     *
     * @param context the Context used to start the Market
     */
    public static void rateNow(Context context) {
        try {
            // If no app can handle the market URI, the error is only logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(context)));
        } catch (ActivityNotFoundException e) {
            Log.e(AppRater.class.getSimpleName(), "Market Intent not found");
        }
    }

    /**
     * Change the Market that the library uses to send users to the rating page.
     * Supply a subclass of the default Market
     *
     * @param market Subclass of the Market used to provide the correct rating URI
     *               to the library
     */
    public static void setMarket(Market market) {
        AppRaterCustomized.market = market;
    }

    /**
     * @return the Market that the library is going to use when sending the user
     * to the rating page
     */
    public static Market getMarket() {
        return market;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setDarkTheme() {
        isDark = true;
        themeSet = true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setLightTheme() {
        isDark = false;
        themeSet = true;
    }

    /**
     * Opens the screen which prompts the user to rate.
     *
     * @param mContext the Context used to start the screen
     * @param editor   not used
     */
    @SuppressLint("NewApi")
    private static void showRateAlertDialog(final Context mContext, final SharedPreferences.Editor editor) {
        // No FLAG_ACTIVITY_NEW_TASK is set on this intent, so mContext should be an Activity.
        mContext.startActivity(new Intent(mContext, AppRatrCustomScreen.class));
        hasBeenShowed = true;
    }

    /**
     * SDK is 9 or higher then use apply to save the shared prefs
     *
     * @param editor the editor to save
     */
    @SuppressLint("NewApi")
    public static void commitOrApply(SharedPreferences.Editor editor) {
        // apply is available from API 9 (GINGERBREAD). apply writes in the
        // background, while commit blocks until the data is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

    }

    /**
     * Resets the stored counters and flags
     *
     * @param mContext the Context holding the shared prefs
     */
    public static void resetData(Context mContext) {
        // Uses a separate editor that is applied on its own, independent of any caller's editor.
        // The first launch is set to now rather than 0, so the day count restarts from this
        // moment.
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
        editor.putBoolean(PREF_REMIND_LATER, false);
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
        commitOrApply(editor);
    }
}
