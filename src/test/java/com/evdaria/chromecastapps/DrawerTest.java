/*
 * Drives ScreenPosts' navigation drawer and the features it reaches under Robolectric: header
 * details, share, web pages, store links, the notification and start-ad toggles, screen mirroring,
 * the connectivity banner, and the rating prompt with its launch and day thresholds. Small static
 * helpers hold the shared steps. pick fires a menu action and advances the main looper, settle
 * plays out the drawer's slide, and nextStartedActivity consumes the intents each action starts.
 * State carries across screens through the "apprater" preferences, AsyncPreferences and static
 * fields of UILApplication, so the network advice flag is put back after every test.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.app;
import static com.evdaria.chromecastapps.AppDriver.nextStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * In connectivityBanner the close button hides the banner for every later screen, not only the
     * one it sits on. Restoring the static flag here keeps that from reaching the next test.
     */
    @After
    public void reset() { UILApplication.is_network_advice_on = true; }

    static ScreenPosts posts() { return AppDriver.launch(ScreenPosts.class, null); }

    static NavigationView nav(ScreenPosts s) { return s.findViewById(R.id.nav_view); }

    static MenuItem item(ScreenPosts s, int id) { return nav(s).getMenu().findItem(id); }

    static String title(ScreenPosts s, int id) { return item(s, id).getTitle().toString(); }

    static void pick(ScreenPosts s, int id) {
        // Runs the item's action as a tap in the drawer would. It then lets one simulated second
        // of the main looper pass, so posted work such as the drawer closing or a dialog appearing
        // has happened before the caller asserts.
        nav(s).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the drawer's slide (Robolectric does not draw, which is what moves it). */
    static void settle(DrawerLayout drawer) {
        // Fifty steps of 20 ms make one simulated second. Each computeScroll call advances the
        // drawer's scroller by the time just idled, so the slide ends settled and isDrawerOpen
        // reports its final state.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Fails at once if the latest dialog was created but is no longer showing, so callers only
     * ever act on a visible dialog.
     */
    static Dialog dialog() { Dialog d = ShadowDialog.getLatestDialog(); assertTrue(d.isShowing()); return d; }

    /**
     * The preferences file the rater reads and writes; launch_count, date_firstlaunch,
     * dontshowagain and remindmelater are all checked through it.
     */
    static SharedPreferences rater() { return app().getSharedPreferences("apprater", 0); }

    static void assertView(String data, Intent i) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(data, i.getDataString());
    }

    /**
     * Consumes the next started intent. Both a missing intent and one for another activity count
     * as no prompt.
     */
    static boolean raterStarted() {
        Intent i = nextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(AppRatrCustomScreen.class.getName());
    }

    @Test
    public void drawerItems() {
        ScreenPosts s = posts();
        DrawerLayout drawer = s.findViewById(R.id.drawer_layout);
        // The toolbar's home item opens the drawer, but isDrawerOpen only turns true after settle
        // has run the slide.
        shadowOf(s).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        View header = nav(s).getHeaderView(0);
        assertEquals("Cast Apps Guide 0.4", text(header, R.id.app_name));
        assertEquals("Android " + Build.VERSION.RELEASE, text(header, R.id.android_version));
        assertEquals(Build.PRODUCT, text(header, R.id.phone_name));

        assertEquals("Share Cast Apps Guide", title(s, R.id.nav_share));
        // Share also closes the drawer, which again shows only after another settle.
        pick(s, R.id.nav_share);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at Cast Apps Guide", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try Cast Apps Guide: https://play.google.com/store/apps/details?id=com.evdaria.chromecastapps", send.getStringExtra(Intent.EXTRA_TEXT));

        // Each row holds a menu item id, the string with the page address, and the string used as
        // the page's title.
        int[][] pages = {{R.id.nav_suggestion, R.string.url_app_suggestion, R.string.send_suggestion}, {R.id.nav_help, R.string.help_url, R.string.help_label}};
        for (int[] p : pages) {
            pick(s, p[0]);
            ExternalWeb web = AppDriver.follow(ExternalWeb.class);
            assertEquals(s.getString(p[2]), web.getTitle().toString());
            assertEquals(s.getString(p[1]), shadowOf((WebView) web.findViewById(R.id.external_webview)).getLastLoadedUrl());
        }
        pick(s, R.id.nav_rateup);
        assertView("market://details?id=com.evdaria.chromecastapps", nextStartedActivity());
        pick(s, R.id.drawer_promoted_app);
        assertView("http://localhost:8765/promoted/", nextStartedActivity());

        // The toggle renames the item and writes "notifications" to AsyncPreferences. A freshly
        // launched screen reads the stored value, so its title matches.
        pick(s, R.id.nav_disable_notif);
        assertEquals("Enable notifications", title(s, R.id.nav_disable_notif));
        assertFalse(AsyncPreferences.getInstance(app()).getBoolean("notifications", true));
        assertEquals("Enable notifications", title(posts(), R.id.nav_disable_notif));
        pick(s, R.id.nav_disable_notif);
        assertEquals("Disable notifications", title(s, R.id.nav_disable_notif));
        assertTrue(AsyncPreferences.getInstance(app()).getBoolean("notifications", false));

        pick(s, R.id.data_consumption);
        Dialog d = dialog();
        assertEquals("Data usage compared", text(d.getWindow().getDecorView(), R.id.dialog_title));
        // This dialog only informs: the go button is hidden and the back button dismisses it.
        assertEquals(View.GONE, d.findViewById(R.id.yes_goto).getVisibility());
        d.findViewById(R.id.no_back).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void startAdOffThroughPremiumDialogOnAtOnce() {
        ScreenPosts s = posts();
        // Kept so the check below can show that turning ads off rebuilds the category list rather
        // than returning the same object.
        Object apps = app().getRecyclerViewItemsByCategory("Apps");
        assertEquals("Disable start ad", title(s, R.id.disable_starting_ad));
        pick(s, R.id.disable_starting_ad);
        Dialog d = dialog();
        assertEquals("Remove the ads from Cast Apps Guide. The app will restart.", text(d.getWindow().getDecorView(), R.id.remove_all_text));
        // Confirming turns the ads off, replaces the cached "Apps" list, starts OnboardingActivity
        // and finishes the current screen, which restarts the app.
        d.findViewById(R.id.yes_goto).performClick();
        assertFalse(app().areAdsEnabled());
        assertNotSame(apps, app().getRecyclerViewItemsByCategory("Apps"));
        assertEquals(OnboardingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());

        s = posts();
        assertEquals("Enable start ad", title(s, R.id.disable_starting_ad));
        // Clears the recorded dialogs, so the null check below proves that turning the ad back on
        // shows no dialog.
        ShadowDialog.reset();
        pick(s, R.id.disable_starting_ad);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Disable start ad", title(s, R.id.disable_starting_ad));
        assertTrue(app().areAdsEnabled());
    }

    @Test
    public void screenMirroringDialog() {
        // Registers a system settings package and a resolver entry for the Wi-Fi display action.
        // With them in place the mirroring item is visible, as asserted below.
        ApplicationInfo settings = new ApplicationInfo();
        settings.packageName = "com.android.settings";
        settings.flags = ApplicationInfo.FLAG_SYSTEM;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = settings.packageName;
        pkg.applicationInfo = settings;
        ResolveInfo display = new ResolveInfo();
        display.activityInfo = new ActivityInfo();
        display.activityInfo.packageName = settings.packageName;
        display.activityInfo.name = "com.android.settings.WifiDisplaySettings";
        display.activityInfo.applicationInfo = settings;
        shadowOf(app().getPackageManager()).installPackage(pkg);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(ScreenPosts.ACTION_WIFI_DISPLAY_SETTINGS), display);

        ScreenPosts s = posts();
        MenuItem mirroring = item(s, R.id.screen_mirroring);
        assertTrue(mirroring.isVisible());
        for (int option : new int[]{R.id.option1, R.id.option2}) {
            pick(s, R.id.screen_mirroring);
            Dialog d = dialog();
            assertEquals("Cast your screen", text(d.getWindow().getDecorView(), R.id.dialog_title));
            // The go button reports no handled click until one of the two options is chosen; the
            // loop checks that each option enables it.
            assertFalse(d.findViewById(R.id.yes_goto).performClick());
            d.findViewById(option).performClick();
            assertTrue(d.findViewById(R.id.yes_goto).performClick());
            assertFalse(d.isShowing());
        }
        Intent system = nextStartedActivity();
        assertEquals("com.android.settings.WifiDisplaySettings", system.getComponent().getClassName());
        // The settings screen is started with exactly these two flags: new task and clear-top.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, system.getFlags());
        // Once mirroring has started, the item switches to its stop title and connected icon;
        // picking it again restores both.
        assertEquals("Stop mirroring", mirroring.getTitle().toString());
        assertEquals(R.drawable.ic_cast_connected_white_24dp, shadowOf(mirroring.getIcon()).getCreatedFromResId());
        pick(s, R.id.screen_mirroring);
        assertEquals("Mirror your screen", mirroring.getTitle().toString());
        assertEquals(R.drawable.ic_cast_white_24dp, shadowOf(mirroring.getIcon()).getCreatedFromResId());
    }

    static void network(boolean wifi) {
        // A null active network stands for no connection; otherwise a connected Wi-Fi network is
        // installed. The broadcast and the idle let the registered receivers run before the caller
        // checks the views.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!wifi ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int banner(Activity a) { return a.findViewById(R.id.internet_error_layout).getVisibility(); }

    @Test
    public void connectivityBanner() {
        network(true);
        ScreenPosts s = posts();
        View header = nav(s).getHeaderView(0);
        // The banner is hidden with INVISIBLE, not GONE, so its layout space stays reserved.
        assertEquals(View.INVISIBLE, banner(s));
        assertEquals("WiFi connected", text(header, R.id.wifi_status_name));
        network(false);
        assertEquals(View.VISIBLE, banner(s));
        assertEquals("Not connected", text(header, R.id.wifi_status_name));
        network(true);
        assertEquals(View.INVISIBLE, banner(s));

        ScreenFullPost post = AppDriver.launch(ScreenFullPost.class, new Intent().putExtra("link", "http://localhost:8765/lumocast-photos/"));
        network(false);
        assertEquals(View.VISIBLE, banner(post));
        // Closing the banner on one screen hides it for good. Later network changes and a new
        // ScreenPosts leave it invisible.
        post.findViewById(R.id.close_internet_checker).performClick();
        assertEquals(View.INVISIBLE, banner(post));
        network(true);
        network(false);
        assertEquals(View.INVISIBLE, banner(post));
        assertEquals(View.INVISIBLE, banner(posts()));
    }

    @Test
    public void ratingPrompt() {
        // Starting from 5, this launch raises the count to 6 without a prompt. The next launch, at
        // 7, starts AppRatrCustomScreen.
        rater().edit().putLong("launch_count", 5).commit();
        posts();
        assertFalse(raterStarted());
        assertEquals(6, rater().getLong("launch_count", 0));
        posts();
        AppRatrCustomScreen r = AppDriver.follow(AppRatrCustomScreen.class);
        assertEquals("How would you rate Cast Apps Guide?", text(r.getWindow().getDecorView(), R.id.ratttr_big_text));
        ViewGroup stars = r.findViewById(R.id.simpleRatingBar);
        // Five stars (child index 4) shows the store button, hides feedback and sets dontshowagain
        // before anything is tapped.
        stars.getChildAt(4).performClick();
        assertEquals(View.VISIBLE, r.findViewById(R.id.rattr_rate_google_play).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.rattr_feedback).getVisibility());
        assertTrue(rater().getBoolean("dontshowagain", false));
        r.findViewById(R.id.rattr_rate_google_play).performClick();
        assertView("market://details?id=com.evdaria.chromecastapps", nextStartedActivity());
        assertTrue(r.isFinishing());

        r = AppDriver.launch(AppRatrCustomScreen.class, null);
        ((ViewGroup) r.findViewById(R.id.simpleRatingBar)).getChildAt(2).performClick();
        // Three stars hides the store button, and the feedback button opens the feedback page
        // instead.
        assertEquals(View.GONE, r.findViewById(R.id.rattr_rate_google_play).getVisibility());
        r.findViewById(R.id.rattr_feedback).performClick();
        ExternalWeb web = AppDriver.follow(ExternalWeb.class);
        assertEquals("Share your feedback", web.getTitle().toString());
        assertEquals("http://localhost:8765/feedback/", shadowOf((WebView) web.findViewById(R.id.external_webview)).getLastLoadedUrl());

        // Pass 0 uses the no button and pass 1 the back key. Both reset launch_count to 0, set
        // remindmelater and clear dontshowagain, overwriting the values written just before.
        for (int back = 0; back < 2; back++) {
            r = AppDriver.launch(AppRatrCustomScreen.class, null);
            rater().edit().putLong("launch_count", 9).putBoolean("dontshowagain", true).commit();
            if (back == 1) r.onBackPressed(); else r.findViewById(R.id.rattr_no_back).performClick();
            assertTrue(r.isFinishing());
            assertEquals(0, rater().getLong("launch_count", -1));
            assertTrue(rater().getBoolean("remindmelater", false));
            assertFalse(rater().getBoolean("dontshowagain", true));
        }
    }

    @Test
    public void noAdsWelcomeOnce() {
        // With start_ad off, the first launch shows the no-ads dialog instead of counting a
        // launch, so launch_count stays 0.
        AsyncPreferences.getInstance(app()).putBoolean("start_ad", false);
        ScreenPosts s = posts();
        Dialog d = dialog();
        assertEquals("The ads are off now. Enjoy the app!", text(d.getWindow().getDecorView(), R.id.you_have_enabled));
        assertEquals(0, rater().getLong("launch_count", 0));
        // Going to the store sets dontshowagain, so the next launch shows neither this dialog nor
        // the rater.
        d.findViewById(R.id.yes_goto).performClick();
        assertView("market://details?id=com.evdaria.chromecastapps", nextStartedActivity());
        assertTrue(rater().getBoolean("dontshowagain", false));
        ShadowDialog.reset();
        posts();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(raterStarted());
    }

    @Test
    public void raterThresholds() {
        Activity a = posts();
        // Cleared only after posts() has launched, because a launch itself writes to this store.
        rater().edit().clear().commit();
        long day = 24L * 60 * 60 * 1000;
        // The arguments are days, then launches. With 30 days and 3 launches, only the third call,
        // at count 3, starts the rater.
        for (int i = 1; i <= 3; i++) {
            AppRaterCustomized.app_launched(a, 30, 3);
            assertEquals(i == 3, raterStarted());
        }
        // The day rule triggers on its own: a first launch four days ago passes the 3-day
        // threshold, although 100 launches are far off.
        rater().edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
        AppRaterCustomized.app_launched(a, 3, 100);
        assertTrue(raterStarted());

        // With remindmelater set, one launch against a threshold of 1 no longer prompts. The
        // five-argument call adds remind-later thresholds of 30 days and 2 launches, and the count
        // has reached 2 by then, so it prompts.
        rater().edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).putBoolean("remindmelater", true).commit();
        AppRaterCustomized.app_launched(a, 30, 1);
        assertFalse(raterStarted());
        AppRaterCustomized.app_launched(a, 30, 1, 30, 2);
        assertTrue(raterStarted());
        // These are static setters, so the values set here carry over to later calls in the same
        // process.
        AppRaterCustomized.setNumLaunchesForRemindLater(7);
        AppRaterCustomized.setNumDaysForRemindLater(3);

        // dontshowagain stops both the prompt and the counting: launch_count stays at the 2
        // reached above, even with zero thresholds.
        rater().edit().putBoolean("dontshowagain", true).commit();
        AppRaterCustomized.app_launched(a, 0, 0);
        assertFalse(raterStarted());
        assertEquals(2, rater().getLong("launch_count", 0));
    }

    @Test
    public void adsNeedSettingAndResource() {
        UILApplication app = app();
        // areAdsEnabled needs both the start_ad preference and the ads_enabled resource, and each
        // is switched off in turn.
        assertTrue(app.areAdsEnabled());
        AsyncPreferences.getInstance(app).putBoolean("start_ad", false);
        assertFalse(app.areAdsEnabled());
        AsyncPreferences.getInstance(app).putBoolean("start_ad", true);
        assertTrue(app.areAdsEnabled());
        Resources res = app.getResources();
        // Serves "false" for ads_enabled and the real value for every other string. Only the
        // resource side is off, while the preference is still true.
        UILApplication off = new UILApplication() {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) { return id == R.string.ads_enabled ? "false" : super.getString(id); }
                };
            }
        };
        off.attachBaseContext(app);
        assertFalse(off.areAdsEnabled());
    }
}
