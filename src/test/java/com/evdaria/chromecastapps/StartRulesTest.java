/*
 * Robolectric tests of the pieces the start depends on, all against one test server started for
 * the class, with failures healed before each test. They cover the onboarding lock, which fires
 * once every condition is met, and the import of the feed into articles and categories. They also
 * cover DownloadFile's result codes and listener, and the start's deletion of a database that came
 * from another download URL.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start rests on: the onboarding lock, the feed import, the download and the database check. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    /**
     * DB is the file the server serves; REFUSED points at a local port that the tests expect to
     * refuse connections.
     */
    static final String DB = "http://localhost:8765/db/blog_v1.db", REFUSED = "http://localhost:1/blog.db";

    @BeforeClass public static void up() { startServer(); }
    @AfterClass public static void down() { stopServer(); }
    @Before public void heal() { server.heal(); }

    @Test public void lockReleasesOnlyWhenAllFourConditionsHold() {
        // Rounds 0 to 3 each withhold one of the four steps; round 4 withholds step 0 again (4 %
        // 4) but finishes the interstitial by timeout.
        for (int missing = 0; missing < 5; missing++) {
            int[] released = {0};
            OnBoardingContinueLock lock = new OnBoardingContinueLock(new OnBoardingContinueLock.OnboardingContinueLockListener() {
                public void OnReleased() { released[0]++; }
                public void OnUpdate(int step, int total) {}
            });
            // the fifth round finishes the interstitial by its timeout
            Runnable[] steps = {lock::setLoadingScreenVisible,
                    missing == 4 ? lock::setInterstitialLoadingProcessTimedOut : lock::setInterstitialLoadingProcessFinished,
                    lock::setFileDownloaded, lock::setItemsPreloaded};
            // Every other step runs twice, so a repeated signal must neither count twice nor
            // release the lock.
            for (int i = 0; i < 4; i++) if (i != missing % 4) { steps[i].run(); steps[i].run(); }
            assertEquals(0, released[0]);
            assertFalse(lock.isReleased());
            // The withheld step must release the lock exactly once: OnReleased is called one time,
            // and isReleased turns true.
            steps[missing % 4].run();
            assertEquals(1, released[0]);
            assertTrue(lock.isReleased());
        }
    }

    /** The stubs feed with pairs of texts replaced. */
    static Document feed(String... pairs) throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root. Each pair replaces every occurrence of its first text with its second, in order.
        String text = Files.readString(Path.of("stubs/data/feed.xml"));
        for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
        return Jsoup.parse(text, "", Parser.xmlParser());
    }

    static List<String> categories(AppArticle article) {
        List<String> names = new ArrayList<>();
        // Names of the categories linked to the article through APP_ARTICLE_CATEGORY_NM, sorted by
        // name.
        for (AppCategory c : AppCategory.findWithQuery(AppCategory.class, "SELECT APP_CATEGORY.* FROM APP_CATEGORY JOIN APP_ARTICLE_CATEGORY_NM"
                + " ON APP_CATEGORYID = APP_CATEGORY.ID WHERE APP_ARTICLEID = ? ORDER BY NAME", Long.toString(article.getId())))
            names.add(c.name);
        return names;
    }

    @Test public void updateAppArticlesMatchesGuidsAndKeepsCategoriesSingle() throws Exception {
        returningUser();
        UILApplication app = app();
        TimeZone zone = TimeZone.getDefault();
        // Stored dates depend on the default time zone, so it is fixed here and restored in
        // finally, since the setting is JVM-wide. For example, "Fri, 04 Dec 2026 18:30:00" in the
        // feed is stored as "2026-12-04 19:30:00.000".
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            String castora = "http://localhost:8765/castora-radio/", concerts = "Thu, 03 Dec 2026 18:30:00";
            // The "local" title shows whether the import overwrites Castora's stored row.
            AppArticle.executeQuery("UPDATE APP_ARTICLE SET TITLE = ? WHERE LINK = ?", "local", castora);
            Long concerts_id = app.getArticlesByLink("http://localhost:8765/living-room-concerts/").get(0).getId();
            List<Object> all = app.getRecyclerViewItemsByCategory("all"); // cached, as a shown list is
            // Only the concerts post's pubDate changes; the import returns all six feed articles,
            // and the table still holds six, so no post is added twice.
            List<AppArticle> got = app.updateAppArticles(feed(concerts, "Fri, 04 Dec 2026 18:30:00"), false);
            assertEquals(6, got.size());
            assertEquals(6, AppArticle.count(AppArticle.class));
            // unchanged pubDate: the stored article, not overwritten
            assertEquals("local", got.get(2).title);
            assertEquals("local", app.getArticlesByLink(castora).get(0).title);
            // got.get(0) is Lumocast, which is new to this database, and got.get(1) is the
            // concerts post whose date changed.
            AppArticle lumocast = got.get(0), changed = got.get(1);
            assertEquals("2026-12-07 11:00:00.000", lumocast.date);
            assertFalse(lumocast.checked);
            assertEquals(List.of("Apps"), categories(lumocast));
            // The changed post keeps its stored id, so the existing row was updated rather than
            // replaced.
            assertEquals(concerts_id, changed.getId());
            assertEquals("2026-12-04 19:30:00.000", changed.date);
            assertTrue(changed.isNew);
            assertEquals(List.of("Musica", "Videos"), categories(changed));
            long links = AppArticleCategoryNM.count(AppArticleCategoryNM.class);
            // This second import moves the concerts date and another date and passes true. It must
            // leave the number of category links unchanged and Lumocast in Apps only.
            app.updateAppArticles(feed(concerts, "Sat, 05 Dec 2026 18:30:00", "Mon, 07 Dec", "Tue, 08 Dec"), true);
            assertEquals(links, AppArticleCategoryNM.count(AppArticleCategoryNM.class));
            assertEquals(List.of("Apps"), categories(lumocast));
            // Three categories and six articles remain after both imports.
            assertEquals(3, AppCategory.count(AppCategory.class));
            assertEquals(6, AppArticle.count(AppArticle.class));
            // the twice updated post is listed once
            assertEquals(1, all.stream().filter(o -> o instanceof AppArticle && ((AppArticle) o).getId().equals(concerts_id)).count());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    static int downloadResultCode(String url, String destination) {
        // Calls downloadFile directly, so the result code comes back on the test thread without
        // the listener.
        return new DownloadFileAsync(new DownloadFile(url, destination)).downloadFile();
    }

    @Test public void downloadResultCodesAndFailureReachesListener() {
        String destination = new File(app().getCacheDir(), "d/blog.db").toString();
        assertEquals(DownloadFile.DOWNLOADEDFILE_SUCCESS, downloadResultCode(DB, destination));
        assertTrue(new File(destination).length() > 0);
        server.fail("/db/");
        // A server failure, a refused connection and a malformed URL all give the connection error
        // code; only a host that cannot be resolved gives UNKNOWN_HOST_EXCEPTION.
        assertEquals(DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION, downloadResultCode(DB, destination));
        assertEquals(DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION, downloadResultCode(REFUSED, destination));
        assertEquals(DownloadFile.UNKNOWN_HOST_EXCEPTION, downloadResultCode("http://no-such-host.invalid/blog.db", destination));
        assertEquals(DownloadFile.DOWNLOADEDFILE_ERROR_CONNECTION, downloadResultCode("not a url", destination));
        boolean[] failed = {false};
        DownloadFile download = new DownloadFile(REFUSED, destination);
        download.setListener(new DownloadFile.DownloadFileListener() {
            public void onSuccessDownload() { fail(); }
            public void onFailDownload() { failed[0] = true; }
        });
        // startDownload reports through the listener instead, so the test waits for
        // onFailDownload; a call to onSuccessDownload fails the test.
        download.startDownload();
        waitUntil(() -> failed[0]);
    }

    @Test public void otherDownloadedDbDeletesLocalDatabaseAndShowsTutorial() {
        returningUser();
        // The stored downloaded_db names blog_v0, not the blog_v1 the server offers, and the start
        // then deletes the local blog.db.
        AsyncPreferences.getInstance(app()).putString("downloaded_db", "http://localhost:8765/db/blog_v0.db");
        // offline, so no new download hides the deletion
        network(false);
        File db = app().getDatabasePath("blog.db");
        assertTrue(db.exists());
        OnboardingActivity onboarding = launch(OnboardingActivity.class, null);
        assertFalse(db.exists());
        // With the database gone, onboarding shows the tutorial from its first page, with the
        // navigation visible.
        assertTrue(visibleTexts(onboarding).contains("Welcome"));
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.navigation).getVisibility());
    }
}
