/*
 * Robolectric tests of how the app starts, all against one test server shared by the class. The
 * server is started before the first test and stopped after the last, so reset heals any failures
 * a test set on it and clears the static network and location fields. Each test launches
 * OnboardingActivity and follows the activity it starts, checking visible texts, preferences and
 * stored articles through AppDriver.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** First start, returning start, deep links and the notification launch. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * CASTORA is a post's link; LUMOCAST is the title of the newest post, which only the
     * returning-start sync brings.
     */
    static final String CASTORA = "http://localhost:8765/castora-radio/", LUMOCAST = "Lumocast Photos: your holiday pictures on the TV";

    @BeforeClass public static void up() { startServer(); }
    @AfterClass public static void down() { stopServer(); }

    @Before public void reset() {
        server.heal();
        UILApplication.is_network_advice_on = true;
        UILApplication.user_ip_location = UILApplication.user_country_name = null;
    }

    static void waitShown(OnboardingActivity a, int id) {
        waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test public void firstStartListsDownloadedPostsAndStoresCountry() {
        OnboardingActivity onboarding = launch(OnboardingActivity.class, null);
        assertTrue(visibleTexts(onboarding).contains("Welcome"));
        // a swipe to page 2 acts as next
        ((ViewPager) onboarding.findViewById(R.id.screenposts_pager)).setCurrentItem(1, true);
        // After the swipe the Next button is hidden, just as after a tap.
        assertEquals(View.INVISIBLE, onboarding.findViewById(R.id.next).getVisibility());
        waitShown(onboarding, R.id.start);
        AsyncPreferences preferences = AsyncPreferences.getInstance(app());
        // The country is stored asynchronously, so the test waits for the name and then checks the
        // code stored beside it.
        waitUntil(() -> "Spain".equals(preferences.getString(UILApplication.USER_IP_COUNTRY_NAME, null)));
        assertEquals("ES", preferences.getString(UILApplication.USER_IP_COUNTRY, null));
        // Among the downloaded posts, Kinetica is marked new and Castora is not.
        assertTrue(app().getArticlesByLink("http://localhost:8765/kinetica-player/").get(0).isNew);
        assertFalse(app().getArticlesByLink(CASTORA).get(0).isNew);
        onboarding.findViewById(R.id.start).performClick();
        List<String> texts = visibleTexts(follow(ScreenPosts.class));
        assertTrue(texts.contains("Castora Radio: music stations on every speaker"));
        // Lumocast is missing on a first start, which lists the downloaded posts only.
        assertFalse(texts.contains(LUMOCAST));
        assertTrue(preferences.getBoolean(OnboardingActivity.TUTORIAL_WAS_SHOWED, false));
    }

    @Test public void failedDownloadFallsBackToStorageThenInternetError() {
        // With both the database and the storage paths failing, the start ends on InternetError.
        server.fail("/db/");
        server.fail("/storage/");
        launch(OnboardingActivity.class, null);
        InternetError error = follow(InternetError.class);
        assertTrue(visibleTexts(error).contains("Unexpected error while downloading"));
        // On retry only the database path fails, so onboarding goes on from the storage copy, and
        // Castora is stored exactly once.
        server.heal();
        server.fail("/db/");
        error.findViewById(R.id.internet_error_retry).performClick();
        OnboardingActivity onboarding = follow(OnboardingActivity.class);
        onboarding.findViewById(R.id.next).performClick();
        waitShown(onboarding, R.id.start);
        assertEquals(1, app().getArticlesByLink(CASTORA).size());
    }

    @Test public void noNetworkHidesNextAndShowsBannerUntilItReturns() {
        // Offline from launch, Next is hidden and the error banner is shown; going online hides
        // the banner again.
        network(false);
        OnboardingActivity onboarding = launch(OnboardingActivity.class, null);
        assertEquals(View.INVISIBLE, onboarding.findViewById(R.id.next).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.internet_error_layout).getVisibility());
        network(true);
        assertEquals(View.INVISIBLE, onboarding.findViewById(R.id.internet_error_layout).getVisibility());
        // lost and back again: the one download goes on, no second one into the same file
        network(false);
        network(true);
        onboarding.findViewById(R.id.next).performClick();
        waitShown(onboarding, R.id.start);
        // The pause leaves time for a second download to start and log before the lines are
        // counted.
        try { Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }
        // Exactly one "Starting download" line under the "Downloading" tag shows that the
        // reconnect did not start another download.
        assertEquals(1, ShadowLog.getLogsForTag("Downloading").stream().filter(l -> l.msg.startsWith("Starting download")).count());
    }

    @Test public void returningStartSyncsNewestPostAndOpensPostsWithoutTap() {
        returningUser();
        // The returning user's database lacks Lumocast, so seeing its title shows that the sync
        // ran before the posts screen opened without any tap.
        assertEquals(0, app().getArticlesByLink("http://localhost:8765/lumocast-photos/").size());
        launch(OnboardingActivity.class, null);
        assertTrue(visibleTexts(follow(ScreenPosts.class)).contains(LUMOCAST));
    }

    @Test public void deepLinksAndNotificationLaunch() {
        returningUser();
        OnboardingActivity onboarding = launch(OnboardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/castora-radio")));
        // A link to a post finishes onboarding and opens that post's full screen.
        assertTrue(onboarding.isFinishing());
        assertTrue(visibleTexts(follow(ScreenFullPost.class)).contains("Castora Radio: music stations on every speaker"));
        // with a favourite, a plain start opens "my list"; a notification launch the first category
        app().favorites_manager.addFavorites(app().getArticlesByLink(CASTORA).get(0));
        // A link to the site root acts as a plain start, which opens My list at index 0 now that a
        // favourite exists.
        launch(OnboardingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765")));
        assertEquals(0, follow(ScreenPosts.class).pager.getCurrentItem());
        launch(OnboardingActivity.class, new Intent().putExtra("source", "push_notification"));
        // The push_notification source opens the first category at index 1, despite the favourite.
        assertEquals(1, follow(ScreenPosts.class).pager.getCurrentItem());
    }
}
