/*
 * Robolectric tests of the posts screen, run against the local test server that setUp starts and
 * tearDown stops around every test. Most tests enter through openPosts, which takes a returning
 * user through onboarding's sync to ScreenPosts. They then read the screen through rows and list,
 * which find each category's RecyclerView by the identity of the adapter the application holds for
 * that category. The last two tests call UILApplication directly: one checks where
 * buildRecyclerViewItems puts ad slots, and the other rebuilds the database tables under three
 * column sets and compares the search, category and favourite queries. The helpers only see rows
 * that are laid out, so the main looper must be idled after every action before rows are read.
 */
package com.evdaria.chromecastapps;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.orm.SugarDbAccess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for every row
public class PostsScreenTest {

    /**
     * The two flags are static, so they are set before each test to give every test the same
     * start, whatever an earlier test changed.
     */
    @Before public void setUp() {
        UILApplication.is_network_advice_on = true;
        UILApplication.HOME_INTERSTITIAL_SHOWED = false;
        AppDriver.startServer();
    }

    @After public void tearDown() { AppDriver.stopServer(); }

    /** Returning start: onboarding syncs the feed (bringing the newest post) and opens the posts screen. */
    static ScreenPosts openPosts() {
        AppDriver.returningUser();
        AppDriver.launch(OnboardingActivity.class, null);
        ScreenPosts posts = AppDriver.follow(ScreenPosts.class);
        // Runs the work the posts screen queued on the main looper, so the lists are laid out
        // before a test reads them.
        idle();
        return posts;
    }

    /**
     * Advances the paused main looper by 200 ms and runs every task due within that time; tasks
     * due later stay queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

    /** The first word of each row's title, "ad" for an ad slot. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows lists what is laid out on screen, not every
        // adapter item; a list taller than the screen would be cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.article_title);
            // A row without an article_title view counts as an ad; a title such as "Castora Radio:
            // music stations on every speaker" gives "Castora".
            rows.add(title == null ? "ad" : title.getText().toString().split(" ")[0]);
        }
        return rows;
    }

    /**
     * Searches the view tree depth first for the RecyclerView whose adapter is the same object as
     * the one given; it returns the first match, or null when none matches.
     */
    static RecyclerView find(View v, RecyclerView.Adapter<?> adapter) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() == adapter) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) v).getChildAt(i), adapter);
                if (found != null) return found;
            }
        return null;
    }

    static RecyclerView list(ScreenPosts posts, String category) {
        // The category name picks the adapter from the application, so a category whose list is
        // not in this window gives null.
        return find(posts.getWindow().getDecorView(), AppDriver.app().getRecyclerViewAdapterByCategory(category));
    }

    /**
     * Pausing and then resuming through the instrumentation runs the screen's onPause and
     * onResume, as when coming back from another activity; the idle then lets any refresh be laid
     * out.
     */
    static void resume(ScreenPosts posts) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(posts);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(posts);
        idle();
    }

    @Test public void postsScreenHasTabsListsAndOpensPost() {
        ScreenPosts posts = openPosts();
        TabLayout tabs = posts.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(asList("My list", "Apps", "Videos", "Música", "Search"), titles);
        assertEquals(1, posts.pager.getCurrentItem()); // no favourites: first category
        // The ad slot sits at index 3, the same place adPositions below expects for the first ad.
        assertEquals(asList("Lumocast", "Castora", "Tivoo", "ad", "Kinetica"), rows(list(posts, "Apps")));
        assertEquals(asList("Don't", "Five", "Kinetica"), rows(list(posts, "Videos")));
        // Child 1 is the Castora row; tapping it must start ScreenFullPost with the post's link as
        // the "link" extra.
        list(posts, "Apps").getChildAt(1).performClick();
        Intent open = AppDriver.nextStartedActivity();
        assertEquals(ScreenFullPost.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost:8765/castora-radio/", open.getStringExtra("link"));
        // The search menu item moves the pager to index 4, the Search tab.
        shadowOf(posts).clickMenuItem(R.id.action_search);
        assertEquals(4, posts.pager.getCurrentItem());
    }

    @Test public void searchListsMatchesAnyCaseWithQuotes() {
        ScreenPosts posts = openPosts();
        shadowOf(posts).clickMenuItem(R.id.action_search);
        idle();
        EditText box = posts.findViewById(R.id.search_box);
        RecyclerView results = posts.findViewById(R.id.search_results);
        // Upper-case words and an apostrophe in the query still match the "Don't" post.
        box.setText("DON'T miss");
        posts.findViewById(R.id.search_btn).performClick();
        idle();
        assertEquals(asList("Don't"), rows(results));
        box.setText("laura gil");
        // The keyboard's search action runs the same search as the button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals("[Castora, Lumocast, Tivoo]", new TreeSet<>(rows(results)).toString()); // in no set order
        box.setText("nothing like this");
        posts.findViewById(R.id.search_btn).performClick();
        idle();
        // A query with no match empties the result list instead of keeping the previous results.
        assertEquals(asList(), rows(results));
        InputMethodManager imm = (InputMethodManager) posts.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        box.requestFocus();
        imm.showSoftInput(box, 0);
        // Pausing the screen while the keyboard is shown must hide the keyboard.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(posts);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test public void starAddsAndRemovesFromMyList() {
        ScreenPosts posts = openPosts();
        // Opens Castora's full post; the star there toggles the post in the favourites.
        list(posts, "Apps").getChildAt(1).performClick();
        ScreenFullPost post = AppDriver.follow(ScreenFullPost.class);
        View star = post.findViewById(R.id.toggle_favorites_button);
        star.performClick();
        // The posts screen refreshes when it resumes, so it is paused and resumed as when coming
        // back from the post.
        resume(posts);
        ((TabLayout) posts.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
        idle();
        assertEquals(asList("Castora"), rows(list(posts, "my_list")));
        // A second tap removes the post, and the refreshed list is empty.
        star.performClick();
        resume(posts);
        assertEquals(asList(), rows(list(posts, "my_list")));
        // A third tap adds the post once more, so there is a favourite to read back below.
        star.performClick();
        // a restart: favourites read back from the preferences
        UILApplication app = AppDriver.app();
        app.favorites_manager = new FavoritesManager(app);
        // The item lists and adapters are reset as well, so the launch below builds them with the
        // new FavoritesManager.
        app.resetRecylcerViewItems();
        app.resetRecyclerViewAdapters();
        assertTrue(app.favorites_manager.isFavorite(post.article));
        ScreenPosts again = AppDriver.launch(ScreenPosts.class, null);
        idle();
        // With a favourite stored, the screen opens on My list at index 0; without one it opens at
        // index 1.
        assertEquals(0, again.pager.getCurrentItem());
        assertEquals(asList("Castora"), rows(list(again, "my_list")));
    }

    @Test public void adSlotsGoAtFirstPosThenEveryGap() {
        UILApplication app = AppDriver.app();
        List<AppArticle> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) ten.add(new AppArticle());
        // Ten articles give twelve items: three articles, an ad at 3, four articles, an ad at 8,
        // then the last three articles.
        assertEquals(asList(3, 8), adPositions(app.buildRecyclerViewItems(ten), 12));
        // Four articles give five items, with the ad again after the third article.
        assertEquals(asList(3), adPositions(app.buildRecyclerViewItems(ten.subList(0, 4)), 5));
        // Three articles give no ad, because the slot at index 3 would come after the last
        // article.
        assertEquals(asList(), adPositions(app.buildRecyclerViewItems(ten.subList(0, 3)), 3)); // never after the last
        // With the "start_ad" preference false no slots are added at all; it is set after the
        // other checks, which expect slots.
        AsyncPreferences.getInstance(app).putBoolean("start_ad", false);
        assertEquals(asList(), adPositions(app.buildRecyclerViewItems(ten), 10));
    }

    static List<Integer> adPositions(List<Object> items, int size) {
        // Checks the total item count before collecting the indices of the NativeAdElem items.
        assertEquals(size, items.size());
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i) instanceof NativeAdElem) at.add(i);
        return at;
    }

    @Test public void queriesFollowDetectedSchema() throws Exception {
        UILApplication app = AppDriver.app();
        SQLiteDatabase db = SugarDbAccess.getSugarDb().getDB();
        Field version = UILApplication.class.getDeclaredField("database_version");
        version.setAccessible(true);
        // There are three rounds: no extra columns, then APP_TITLE added, then APP_TITLE and
        // DISABLED. Each round rebuilds the three tables from scratch with Alpha (id 1, older) and
        // "Beta alpha" (id 2, newer, content "it's new").
        String[] columns = {"", ", APP_TITLE TEXT", ", APP_TITLE TEXT, DISABLED INTEGER"};
        // Each string holds the "zeta" search, the sorted "ALPHA" search, the "It's" search and
        // the Apps list, and from round 1 on also My list before and after both articles are
        // favourited. In round 0, "zeta" finds nothing, both titles contain alpha in some case,
        // only Beta's content has "it's", and Apps shows the later-dated Beta first.
        String[] expected = {
                "[] [Alpha, Beta] [Beta] [Beta, Alpha]",
                "[Alpha] [Alpha, Beta] [Beta] [Beta, Alpha] [] [Beta, Alpha]",
                "[Alpha] [Alpha] [] [Alpha] [Alpha] [Alpha]"};
        for (int v = 0; v < 3; v++) {
            for (String t : asList("APP_ARTICLE", "APP_CATEGORY", "APP_ARTICLE_CATEGORY_NM")) db.execSQL("DROP TABLE IF EXISTS " + t);
            db.execSQL("CREATE TABLE APP_ARTICLE (ID INTEGER PRIMARY KEY, TITLE TEXT, CONTENT TEXT, AUTHOR TEXT, PACKAGE_ID TEXT, LINK TEXT, DATE TEXT" + columns[v] + ")");
            db.execSQL("CREATE TABLE APP_CATEGORY (ID INTEGER PRIMARY KEY, NAME TEXT)");
            db.execSQL("CREATE TABLE APP_ARTICLE_CATEGORY_NM (ID INTEGER PRIMARY KEY, APP_ARTICLEID INTEGER, APP_CATEGORYID INTEGER)");
            db.execSQL("INSERT INTO APP_ARTICLE (ID, TITLE, CONTENT, AUTHOR, PACKAGE_ID, DATE) VALUES"
                    + " (1, 'Alpha', 'fine', 'Ann', 'com.a', '2026-01-01 00:00:00.000'), (2, 'Beta alpha', 'it''s new', 'Bob', 'com.b', '2026-02-01 00:00:00.000')");
            // Only Alpha gets the APP_TITLE 'Zeta', which is why "zeta" finds Alpha from round 1
            // on.
            if (v > 0) db.execSQL("UPDATE APP_ARTICLE SET APP_TITLE = CASE ID WHEN 1 THEN 'Zeta' ELSE '' END");
            // DISABLED becomes 0 for Alpha and 1 for Beta, and every list in the last round drops
            // Beta.
            if (v > 1) db.execSQL("UPDATE APP_ARTICLE SET DISABLED = ID - 1");
            db.execSQL("INSERT INTO APP_CATEGORY VALUES (1, 'Apps')");
            db.execSQL("INSERT INTO APP_ARTICLE_CATEGORY_NM VALUES (1, 1, 1), (2, 2, 1)");
            // The private database_version is set back to 0 by reflection before each round, so no
            // round reuses the value an earlier round left.
            version.setInt(app, 0);
            app.resetRecylcerViewItems();
            // A new FavoritesManager reads favourites back from the preferences. The two added in
            // round 1 are therefore already present in round 2, where My list shows Alpha before
            // any favourite is added.
            app.favorites_manager = new FavoritesManager(app);
            String got = titles(app.getArticlesBySearchString("zeta")) + " " + new TreeSet<>(titles(app.getArticlesBySearchString("ALPHA")))
                    + " " + titles(app.getArticlesBySearchString("It's")) + " " + titles(app.getRecyclerViewItemsByCategory("Apps"));
            if (v > 0) { // favourites' ids go into the IN list
                got += " " + titles(app.getRecyclerViewItemsByCategory("my_list"));
                // Adding every stored article puts both ids in My list, which shows Beta, Alpha in
                // round 1.
                for (AppArticle a : AppArticle.listAll(AppArticle.class)) app.favorites_manager.addFavorites(a);
                app.resetRecylcerViewItems();
                got += " " + titles(app.getRecyclerViewItemsByCategory("my_list"));
            }
            assertEquals(expected[v], got);
        }
    }

    static List<String> titles(List<?> articles) {
        List<String> t = new ArrayList<>();
        // Every item is cast to AppArticle, so the lists passed in must hold no ad slots; with
        // only two articles they hold none.
        for (Object a : articles) t.add(((AppArticle) a).title.split(" ")[0]);
        return t;
    }
}
