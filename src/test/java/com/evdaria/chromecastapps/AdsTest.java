/*
 * Robolectric tests of the app's ads: house ads from the local pool, native ads that load into
 * placeholders, the native ad cache and the interstitial shown on start. The tests drive the app
 * through AppDriver against a local blog server that is started once per class. Analytics event
 * names serve as the record of which ad paths ran. setUp drains the main looper and clears the
 * logged events, and tearDown clears the ad state so fill switches or the house-ad pool do not
 * carry into the next test.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evdaria.chromecastapps.NativeAd")
public class AdsTest {
    static final String PKG = "com.evdaria.chromecastapps";
    /** The house ads (default_ad_N) as shown: title -> url. */
    static final Map<String, String> HOUSE = Map.of("Enjoying Cast Apps Guide?", "market://details?id=" + PKG,
            "Tell your friends", "http://play.google.com/store/apps/details?id=" + PKG,
            "Cast more to your TV", "market://details?id=" + PKG + "&referrer=house_ad");

    @BeforeClass
    public static void server() {
        startServer();
    }

    @AfterClass
    public static void noServer() {
        stopServer();
    }

    @Before
    public void setUp() {
        // Runs tasks still queued from earlier work before the clear, so their events cannot
        // appear in this test's list.
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseAnalytics.getLoggedEvents().clear();
    }

    @After
    public void tearDown() throws Exception {
        resetAds();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> events() {
        // Keeps only the event names, in logged order; the parameters in the second half of each
        // pair are dropped.
        return FirebaseAnalytics.getLoggedEvents().stream().map(e -> e.first).collect(Collectors.toList());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Checks a house ad's texts; its call to action opens its url. */
    static void assertHouseAd(View ad) {
        String title = text(ad, R.id.art_title);
        assertTrue(title, HOUSE.containsKey(title));
        assertFalse(text(ad, R.id.description).contains("%"));
        // The click must start an ACTION_VIEW activity whose data is the url paired with this
        // title. nextStartedActivity reads a queue, so any earlier intent left unread would be
        // returned here instead.
        ad.findViewById(R.id.ad_cta_btn).performClick();
        Intent open = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(HOUSE.get(title), open.getDataString());
    }

    /** The Apps list of the posts screen (4 posts after the sync: an ad slot at 3). */
    static RecyclerView appsList(View v) {
        // Depth-first search of the view tree for the RecyclerView that holds the app's own Apps
        // adapter, matched by identity. Returns null when no branch has it.
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() == app().getRecyclerViewAdapterByCategory("Apps")) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = appsList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Advancing the looper 100 ms lets the scroll and layout run. Without it, an off-screen
        // row has no view holder and reading itemView would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static ViewGroup lastDialogContent() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_linearlayout);
    }

    static View last(ViewGroup g) {
        return g.getChildAt(g.getChildCount() - 1);
    }

    @Test
    public void adsShowInListFullPostDialogsAndInterstitialOnStart() {
        returningUser();
        InterstitialAd.setTestFill(true);
        OnboardingActivity onboarding = launch(OnboardingActivity.class, null);
        // the returning start presses Start itself: the loaded interstitial shows, closing it goes on
        ScreenPosts posts = follow(ScreenPosts.class);
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.white_over_layer).getVisibility());
        // containsAll ignores order and any other events, so the test checks only that the three
        // start-ad events are present.
        assertTrue(events().containsAll(List.of("loading_start_ad_loaded", "Interstitial_Showed", "Interstitial_Closed")));

        RecyclerView list = appsList(posts.getWindow().getDecorView());
        // With ads on, the four synced posts gain an ad element at index 3. AdLoader's fill switch
        // is off at this point, so that row shows a house ad.
        assertTrue(app().getRecyclerViewItemsByCategory("Apps").get(3) instanceof NativeAdElem);
        assertHouseAd(row(list, 3));
        row(list, 0).performClick();
        ScreenFullPost post = follow(ScreenFullPost.class);
        assertHouseAd(last(post.findViewById(R.id.linear_cards_contenedor)));
        post.findViewById(R.id.goto_download_floatingbtn).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.ad_separator).getVisibility());
        assertHouseAd(last(lastDialogContent()));
        ShadowDialog.getLatestDialog().findViewById(R.id.no_back).performClick();

        // with fill: the ad requested ahead comes in a placeholder, replaced in place when it loads
        AdLoader.setTestFill(true);
        AdLoader.setTestAd("Cast deal", "Best casting", "Install", null);
        // The first dialog opened after fill is switched on still gets the ad requested earlier
        // without fill. That dialog requests the next ad ahead, now with fill, and the second
        // dialog receives it while it is still loading.
        post.findViewById(R.id.goto_download_floatingbtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_back).performClick();
        post.findViewById(R.id.goto_download_floatingbtn).performClick();
        ViewGroup content = lastDialogContent();
        // Index of the placeholder, the last child: for example 4 when the content holds 5 views.
        int slot = content.getChildCount() - 1;
        assertFalse(content.getChildAt(slot) instanceof UnifiedNativeAdView);
        idle();
        // The loaded UnifiedNativeAdView replaces the placeholder at the same index, so the child
        // count is unchanged after idle.
        assertEquals(slot + 1, content.getChildCount());
        assertTrue(content.getChildAt(slot) instanceof UnifiedNativeAdView);
        assertEquals("Cast deal", text(content.getChildAt(slot), R.id.art_title));
        assertEquals("Install", text(content.getChildAt(slot), R.id.ad_cta_btn));
    }

    @Test
    public void adsOffNothingRequestedOrShown() {
        returningUser();
        // With start_ad false the app neither shows nor requests any ad, even though both fill
        // switches are on.
        AsyncPreferences.getInstance(app()).putBoolean("start_ad", false);
        InterstitialAd.setTestFill(true);
        AdLoader.setTestFill(true);
        OnboardingActivity onboarding = launch(OnboardingActivity.class, null);
        ScreenPosts posts = follow(ScreenPosts.class);
        assertNotEquals(View.VISIBLE, onboarding.findViewById(R.id.white_over_layer).getVisibility());
        RecyclerView list = appsList(posts.getWindow().getDecorView());
        assertEquals(4, list.getAdapter().getItemCount());
        assertNull(posts.findViewById(R.id.ad_cta_btn));
        row(list, 0).performClick();
        ScreenFullPost post = follow(ScreenFullPost.class);
        assertNull(post.findViewById(R.id.ad_cta_btn));
        post.findViewById(R.id.goto_download_floatingbtn).performClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ad_separator).getVisibility());
        assertNull(lastDialogContent().findViewById(R.id.ad_cta_btn));
        // Drains delayed work first, so a late ad request would already have logged its event
        // before the check.
        idle();
        assertTrue(events().toString(), events().stream().noneMatch(e -> e.startsWith("native_advanced") || e.startsWith("loading_start") || e.startsWith("Interstitial")));
    }

    @Test
    public void localAdsLoadEveryContiguousDefaultAd() {
        LocalAds ads = LocalAds.getInstance(app());
        Set<String> titles = new HashSet<>();
        // Sixty draws give every house ad many chances to appear. Each title is checked only on
        // its first appearance, so its click and started intent are verified once.
        for (int i = 0; i < 60; i++) {
            View ad = ads.getRandomAdView();
            if (titles.add(text(ad, R.id.art_title))) assertHouseAd(ad);
        }
        assertEquals(HOUSE.keySet(), titles);
    }

    @Test
    public void nativeAdRequestsOnceTimesOutAndReplacesItsPlaceholder() {
        AdLoader.setTestFill(true);
        AdLoader.setTestAd("Cast deal", "Best casting", "Install", null);
        NativeAd ad = new NativeAd(app());
        LinearLayout parent = new LinearLayout(app());
        parent.addView(new View(app()));
        // The placeholder sits between two other views, so the test can see that the loaded view
        // takes index 1 and that its siblings stay in place.
        parent.addView(ad.getAdView());
        parent.addView(new View(app()));
        ad.request();
        assertThrows(RuntimeException.class, ad::request);
        idle();
        assertTrue(ad.is_loaded());
        // getAdView now returns the loaded view, and it is the very object at index 1: the
        // placeholder was swapped in place and the count stays 3.
        assertSame(ad.getAdView(), parent.getChildAt(1));
        assertEquals(3, parent.getChildCount());
        assertEquals("Cast deal", text(parent.getChildAt(1), R.id.art_title));
        ad.destroy();
        // After destroy, both getAdView and request throw, so a destroyed ad cannot be reused.
        assertThrows(RuntimeException.class, ad::getAdView);
        assertThrows(RuntimeException.class, ad::request);

        AdLoader.setTestFill(false);
        NativeAd house = new NativeAd(app());
        house.request();
        idle();
        // Without fill, the ad ends up with type 6 and shows a house ad.
        assertEquals(6, house.getType());
        assertHouseAd(house.getAdView());

        // the cache hands out the ad it requested ahead, unless that one is older than 30 minutes
        NativeAdCache cache = NativeAdCache.getInstance(app());
        NativeAd first = cache.getAd();
        // Advancing the main looper's clock 31 minutes passes the 30-minute limit for the ad that
        // the cache requested ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(first.isTimedOut());
        // A fresh getAd after the timeout returns an ad that has not timed out, so the stale ad is
        // not handed out.
        assertFalse(cache.getAd().isTimedOut());
    }

    @Test
    public void interstitialHoldsEventsWhilePausedWithA12sTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        InterstitialAdCustom.Listener listener = new InterstitialAdCustom.Listener() {
            public void onAdClosed() { heard.add("closed"); }
            public void onAdLoaded() { heard.add("loaded"); }
            public void onAdFailedToLoad() { heard.add("failed"); }
        };
        InterstitialAd.setTestFill(true);
        InterstitialAdCustom interstitial = new InterstitialAdCustom(activity, "unit", listener);
        interstitial.requestOneWithTimeout();
        // The timeout is the last task scheduled on the main looper, 12000 ms after the current
        // uptime.
        assertEquals(SystemClock.uptimeMillis() + 12000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        // While the interstitial is paused, load results are held back from the listener, even
        // though the ad itself reports that it has loaded.
        interstitial.pause();
        idle();
        assertTrue(heard.isEmpty());
        assertTrue(interstitial.isLoaded());
        interstitial.resume();
        // Resuming twice must replay the held loaded event only once, as the final list shows.
        interstitial.resume();
        // Thirteen seconds pass the 12-second timeout; because the ad has already loaded, the
        // timeout adds no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        interstitial.show();
        idle();
        assertEquals(List.of("loaded", "closed"), heard);

        heard.clear();
        InterstitialAd.setTestFill(false);
        InterstitialAdCustom failing = new InterstitialAdCustom(activity, "unit", listener);
        failing.requestOneWithTimeout();
        // This time the request fails while the interstitial is paused. Neither the failure nor
        // the expired timeout reaches the listener until resume, which then reports a single
        // failure.
        failing.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue(heard.isEmpty());
        assertFalse(failing.isLoaded());
        failing.resume();
        assertEquals(List.of("failed"), heard);
    }
}
