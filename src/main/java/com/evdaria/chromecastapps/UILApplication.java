/*
 * Application-wide hub: on start it sets up crash reporting, network monitoring, the native ad
 * cache, a recurring feed-sync job and, when configured, cast support, and it holds static helpers
 * used across screens. Feed XML parsed with Jsoup becomes AppArticle rows, categories and their
 * link rows through Sugar ORM. The database methods reopen the database when it is closed and pick
 * their SQL from a schema version that is probed once and cached. Per-category item lists,
 * articles with ad placeholders mixed in, are built lazily and cached in maps keyed by category
 * name, and adapters are built over them. New or changed articles are pushed to the front of lists
 * already loaded, and their category is flagged as updated.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;
import com.orm.SugarContext;
import com.orm.SugarDbAccess;
import com.squareup.leakcanary.RefWatcher;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.ConnectionBuddyConfiguration;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class UILApplication extends MultiDexApplication{

    public static final String PUSH_NOTIFICATION_SOURCE = "push_notification";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Database Versions
    public static final int DB_VERSION_ORIGINAL = 1;
    public static final int DB_VERSION_JAN16 = 2;
    public static final int DB_VERSION_JAN18 = 3;
    /**
     * Static so the country code read from preferences is read once per process and shared by the
     * static helpers below; null means not yet read or not known.
     */
    public static String user_ip_location; // Located here so it is valid until app is alive
    public static String user_country_name; // Located here so it is valid until app is alive
    /**
     * Preference key for the user's country code, the value compared against an article's
     * not-available country list.
     */
    public static final String USER_IP_COUNTRY = "user_ip_country";
    public static final String USER_IP_COUNTRY_NAME = "user_ip_country_name";
    public static String ENABLE_PUSH_NOTIFICATIONS = "true";
    public static final String NOTIFICATION_CHANNEL_ID_SUFFIX = "our_channel";
    public static NativeAdCache native_ad_cache;
    public static boolean HOME_INTERSTITIAL_SHOWED = false;
    public static ChromecastManager chromecast_manager_instance;
    /**
     * Schema version found by getDatabaseVersion; 0 means not probed yet, and the real values
     * start at DB_VERSION_ORIGINAL (1).
     */
    private int database_version = 0;
    public FavoritesManager favorites_manager;
    private RefWatcher refWatcher;

    /**
     * Set in onCreate from the package name and used as the id when cancelling the app's
     * notification.
     */
    public Integer NOTIFICATION_ID;
    public static boolean is_network_advice_on = true;

    private static UILApplication instance;

    public boolean is_comming_from_notification = false;

    /**
     * This will store for each category a RecyclerViewAdapter.
     */
    private Map<String, RecyclerViewAdapter> mRecyclerViewAdaptersMap;

    /**
     * This will store for each category all items needed by RecyclerViewAdapter.
     */
    private Map<String, List<Object>> mRecyclerViewItemsMap;

    /**
     * This will store for each category if the RecyclerView is to be updated
     * with new feed items or not.
     */
    public Map <String, Boolean> mRecyclerViewItemsHasBeenUpdated;

    /**
     * UI Thread ID.
     */
    private long mUIThreadId;

    /**
     * Default exception handler.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getContext returns this application to anything that runs
        // from here on.
        instance = this;
        super.onCreate();
        // Build global identifier and save it in variable
        NOTIFICATION_ID = getIntUniqueIdentifier(getPackageName());
        // The maps exist before any feed parsing or list request can read or write them.
        mRecyclerViewItemsMap = new HashMap<>();
        mRecyclerViewAdaptersMap = new HashMap<>();
        mRecyclerViewItemsHasBeenUpdated = new HashMap<>();
        // The ORM is started before FavoritesManager is built and before any query below.
        SugarContext.init(this);
        favorites_manager = new FavoritesManager(this);

        Fabric.with(this, new Crashlytics());
        handleGMSBugCrash();

        ConnectionBuddyConfiguration networkInspectorConfiguration = new ConnectionBuddyConfiguration.Builder(this).build();
        ConnectionBuddy.getInstance().init(networkInspectorConfiguration);

        native_ad_cache = NativeAdCache.getInstance(this);

        // Periodic feed sync that notifies new posts (MyJobService)
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // A recurring job with a run window of one to two hours (3600 to 7200 seconds);
        // mustSchedule throws instead of returning an error code when scheduling fails.
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(MyJobService.class).setTag("blog_posts_sync")
                .setRecurring(true).setTrigger(Trigger.executionWindow(3600, 7200)).build());

        // Add chromecast integration if active
        if(!this.getString(R.string.chromecast_videoscast_app_id).equals("")) {
            // The cast manager exists only when a receiver app id is configured, and onTerminate
            // uses the same test before terminating it.
            chromecast_manager_instance = ChromecastManager.getInstance(this);
        }
    }

    public void onTerminate() {
        native_ad_cache.terminate();
        // Same test as in onCreate, so terminate is called only on a manager that was created.
        if(!this.getString(R.string.chromecast_videoscast_app_id).equals("")) {
            chromecast_manager_instance.terminate();
        }
        // The ORM is closed after the ad cache and cast manager are stopped.
        SugarContext.terminate();
super.onTerminate();
    }

    public static RefWatcher getRefWatcher(Context context) {
        return null;
    }

    public boolean areAdsEnabled() {
        // Ads show only when both the remote "start_ad" flag, true when the key is absent, and the
        // build resource say so; with the resource set to "false" the remote flag has no effect.
        boolean remote_config = AsyncPreferences.getInstance(this).getBoolean("start_ad", true);
        return (remote_config && areAdsEnabledByDefault());
    }

    public boolean areAdsEnabledByDefault(){
        // Only the exact string "true" enables ads; "TRUE" or "1" count as disabled.
        return getString(R.string.ads_enabled).equals("true");
    }

    /*
    Track User Action
     */
    public void userAction(String action, String label) {
        // Forwards the action and label to the tracker singleton.
        UATracker.getInstance(this).trackAction(action, label);
    }

    public List<AppArticle> updateAppArticles(Document doc) {
        // Items parsed by this overload are stored with checked set to true.
        return updateAppArticles(doc, true);
    }

    /**
     * For each feed item, an article with the same guid and the same pubDate is returned as
     * stored; any other item is inserted or overwritten, saved, linked to its categories and put
     * at the front of the cached lists for "all" and for each category.
     */
    public List<AppArticle> updateAppArticles(Document doc,Boolean check) {
        List<AppArticle> return_list = new ArrayList<AppArticle>();
        Elements items =  doc.select("item");
        for(Element e : items) {
            // Each item is parsed again as its own XML document, so the selects below only see
            // that item's tags.
            Document item = Jsoup.parse(e.outerHtml(), "", Parser.xmlParser());
            String guid = item.select("guid").text();
            String pub_date = item.select("pubDate").text();
            AppArticle e_article = null;

            // The guid is the key that finds an article already stored from an earlier feed.
            final List<AppArticle> query_list = AppArticle.find(AppArticle.class, "guid = ?", guid);
            if(query_list.size() == 0) {
                e_article = new AppArticle();
            }else {
                e_article = query_list.get(0);
                // An unchanged pubDate means the stored row is up to date; it is returned without
                // being saved again or moved in the cached lists.
                if (e_article.pubDate.equals(pub_date))
                {
                    return_list.add(e_article);
                    continue;
                }
            }

            e_article.guid = guid;
            e_article.pubDate = pub_date;
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date date = sdf.parse(pub_date);
                // The feed date, for example "Mon, 02 Jan 2017 10:00:00 +0000", is stored in a
                // layout that sorts as text, which the ORDER BY DATE queries rely on.
                e_article.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
            }catch (Exception ex)
            {
                // When the date can't be parsed, the article keeps its earlier DATE (none for a
                // new one) and is still saved.
                android.util.Log.e("AppArticle Saver", ex.getMessage());
            }

            // Title and link are read inside the item element.
            e_article.title = item.select("item").select("title").text();
            e_article.link = item.select("item").select("link").text();
            e_article.description = item.select("description").text();
            e_article.content = item.select("content|encoded").text();
            e_article.checked = check;

            e_article.author = item.select("author").text();
            e_article.packageId = item.select("package").text();

            e_article.thumbnail = item.select("media|content").attr("url");

            e_article.appTitle = item.select("app_title").text();
            e_article.notAvailableCountries = item.select("not_available_countries").text();
            e_article.rating = item.select("rating").text();
            e_article.version = item.select("version").text();
            e_article.youtubeId = item.select("youtube_id").text();
            // Every saved or changed article is marked new; removeNewTagsExcess later clears the
            // flag on all but the three latest.
            e_article.isNew = true;
            e_article.disabled = false;
            e_article.playedSeconds = 0;
            e_article.totalSeconds = 0;

            // A save can run after the database was closed, so the ORM is started again before
            // writing.
            if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
                SugarContext.init(instance);
            }

            // The save gives the row an id, which the category link rows below need.
            e_article.save();

            // The article is first put into the "all" list, then into each of its category lists.
            addRecyclerViewNewItemAndMarkAsUpdated(e_article, "all");

            Elements e_cats = item.select("category");
            for(Element e_cat : e_cats) {
                String normalized = e_cat.text();
                normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
                // NFD splits accented letters into base letter and combining mark, and the marks
                // are removed, so "Música" is stored and matched as "Musica".
                normalized = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                AppCategory e_category = null;
                // Categories are looked up by their normalized name and created only when missing,
                // so each name has one row.
                List<AppCategory> appcats = AppCategory.find(AppCategory.class, "NAME = ?", normalized);
                if(appcats.size() == 0){
                    e_category = new AppCategory(normalized);
                    e_category.save();
                }else {
                    e_category = appcats.get(0);
                }

                List<AppArticleCategoryNM> nm_list = AppArticleCategoryNM.find(AppArticleCategoryNM.class, "APP_ARTICLEID = ? AND APP_CATEGORYID = ?", Long.toString(e_article.getId()), Long.toString(e_category.getId()));
                // The link row is added only when absent, so parsing the same item again adds no
                // duplicate link.
                if(nm_list.size() == 0){
                    new AppArticleCategoryNM(e_article.getId(), e_category.getId()).save();
                }

                // The cached list is keyed by the normalized name, which is also the name
                // getArticlesByCategory filters on.
                addRecyclerViewNewItemAndMarkAsUpdated(e_article, normalized);
            }
            return_list.add(e_article);
        }
        return return_list;
    }

    /**
     * Builds one article from a single-item document without looking it up or saving it; it is
     * returned with isNew false and checked true, in a list of one.
     */
    public List<AppArticle> parseArticleData(Document doc){
        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        List<AppArticle> return_list = new ArrayList<AppArticle>();
        AppArticle e_article = new AppArticle();

        String guid = doc.select("guid").text();
        String pub_date = doc.select("pubDate").text();

        e_article.guid = guid;
        e_article.pubDate = pub_date;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            Date date = sdf.parse(pub_date);
            e_article.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
        }catch (Exception ex)
        {
            // On a bad date the article has no DATE value but is still returned.
            android.util.Log.e("AppArticle Saver", ex.getMessage());
        }

        e_article.title = doc.select("item").select("title").text();
        e_article.link = doc.select("item").select("link").text();
        e_article.description = doc.select("description").text();
        e_article.content = doc.select("content|encoded").text();
        e_article.checked = true;

        e_article.author = doc.select("author").text();
        e_article.packageId = doc.select("package").text();

        e_article.thumbnail = doc.select("media|content").attr("url");

        e_article.appTitle = doc.select("app_title").text();
        e_article.notAvailableCountries = doc.select("not_available_countries").text();
        e_article.rating = doc.select("rating").text();
        e_article.version = doc.select("version").text();
        e_article.youtubeId = doc.select("youtube_id").text();
        e_article.isNew = false;
        e_article.disabled = false;
        e_article.playedSeconds = 0;
        e_article.totalSeconds = 0;

        return_list.add(e_article);
        return return_list;
    }
    private List<AppArticle> getAllArticles(){

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        String query = null;
        // Schemas before DB_VERSION_JAN18 have no DISABLED column, so only the newest query
        // filters disabled articles out.
        switch(this.getDatabaseVersion()){
            case DB_VERSION_ORIGINAL:
            case DB_VERSION_JAN16:
                query = "SELECT * FROM APP_ARTICLE ORDER BY DATE DESC";
                break;
            case DB_VERSION_JAN18:
                query = "SELECT * FROM APP_ARTICLE WHERE DISABLED != 1 ORDER BY DATE DESC";
                break;
        }
        return AppArticle.findWithQuery(AppArticle.class, query);
    }

    protected void updateFavoriteItems() {

        // The cached "my_list" list is refilled in place, so an adapter built over that same list
        // object sees the new contents; if it was not cached, the call below builds it first.
        List<AppArticle> fav_items = getArticlesByCategory("my_list");
        List<Object> fav_recyclerViewItems = getRecyclerViewItemsByCategory("my_list");

        fav_recyclerViewItems.clear();
        // Only articles are added back here, so the refilled list holds no ad placeholders.
        for (AppArticle fav_item : fav_items) {
            fav_recyclerViewItems.add(fav_item);
        }
    }

    private List<AppArticle> getFavoritesArticles(){

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        String query = null;
        switch(this.getDatabaseVersion()){
            case DB_VERSION_ORIGINAL:
            case DB_VERSION_JAN16:
                // The favorite ids from FavoritesManager are joined into the IN list, and rows are
                // sorted by app title, then by article title.
                query = "SELECT * FROM APP_ARTICLE WHERE ID in (" +
                        favorites_manager.getJoinedIds()+
                        ") ORDER BY APP_TITLE ASC, TITLE ASC";
                break;
            case DB_VERSION_JAN18:
                query = "SELECT * FROM APP_ARTICLE WHERE DISABLED != 1 AND ID in (" +
                        favorites_manager.getJoinedIds()+
                        ") ORDER BY APP_TITLE ASC, TITLE ASC";
                break;
        }
        return AppArticle.findWithQuery(AppArticle.class, query);
    }

    public List<AppArticle> getArticlesByLink(String article_link){

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        // The link is bound as a parameter, so any characters in it stay data.
        String query = "SELECT * FROM APP_ARTICLE WHERE LINK = ?";
        Log.v("apps_guides",query);
        return AppArticle.findWithQuery(AppArticle.class, query, article_link);
    }

    public List<AppArticle> getArticlesByYoutubeId(String youtube_id) {

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        String query =  "SELECT * FROM APP_ARTICLE WHERE YOUTUBE_ID = ?";
        Log.v("apps_guides",query);
        return AppArticle.findWithQuery(AppArticle.class, query, youtube_id);
    }

    /**
     * Returns 1 when the update ran, when the schema has no update to run, or when the database is
     * full, and 0 on other SQLite errors.
     */
    public int removeNewTagsExcess() {

        try {
            if (!SugarDbAccess.getSugarDb().getDB().isOpen()) {
                SugarContext.init(this);
            }

            String query = null;
            switch (this.getDatabaseVersion()) {
                case DB_VERSION_ORIGINAL:
                case DB_VERSION_JAN16:
                    break;
                case DB_VERSION_JAN18:
                    // Only the three articles with the latest DATE keep IS_NEW; with ten articles,
                    // seven get IS_NEW set to 0.
                    query = "UPDATE APP_ARTICLE SET IS_NEW = 0 WHERE ID NOT IN (SELECT ID                 FROM APP_ARTICLE                 ORDER BY DATE  DESC                   LIMIT 3)";
                    AppArticle.executeQuery(query);
                    break;
            }

            return 1;
        }catch(SQLiteFullException e){
            return 1; // A full database is not treated as a failure
        }catch (SQLiteReadOnlyDatabaseException e){
            Log.e("apps_guides", "ReadOnlyDatabase Exception trying to remove old 'new tags'");
            return 0;
        }
        catch(SQLiteDatabaseCorruptException e){
            Log.e("apps_guides", "SQLiteDatabaseCorruptException trying to remove old 'new tags'");
            return 0;
        }
        catch(SQLiteException e){
            return 0;
        }
    }

    public int updateAsNewArticle(String article_link) {

        try{
            if (!SugarDbAccess.getSugarDb().getDB().isOpen()) {
                SugarContext.init(this);
            }

            // DATE gets SQLite's current local time, like the feed dates, so the article sorts
            // first in DATE DESC queries. PUB_DATE gets the current time in the feed's date layout.
            String current_pub_date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(new Date());

            String query = null;
            // Only the DB_VERSION_JAN18 schema is updated; older schemas return 1 with nothing
            // changed.
            switch (this.getDatabaseVersion()) {
                case DB_VERSION_ORIGINAL:
                case DB_VERSION_JAN16:
                    break;
                case DB_VERSION_JAN18:
                    query ="UPDATE APP_ARTICLE SET IS_NEW = 1," +
                            "DATE = datetime('now', 'localtime')," +
                            "PUB_DATE = ?" +
                            " WHERE LINK = ?";
                    // Every row with that link is updated, with IS_NEW set to 1, so the new tag
                    // comes back even if removeNewTagsExcess had cleared it.
                    AppArticle.executeQuery(query, current_pub_date, article_link);
                    break;
            }

            return 1;
        }catch(SQLiteFullException e){
            return 1; // A full database is not treated as a failure
        }catch (SQLiteReadOnlyDatabaseException e){
            Log.e("apps_guides", "ReadOnlyDatabase Exception trying to update forced first items");
            return 0;
        }catch(SQLiteDatabaseCorruptException e){
            Log.e("apps_guides", "SQLiteDatabaseCorruptException trying to update forced first items");
            return 0;
        }
        catch(SQLiteException e){
            return 0;
        }
    }

    /**
     * Puts the article first in the cached items of the category, if they were already loaded,
     * and marks the category as updated.
     */
    public void addRecyclerViewNewItemAndMarkAsUpdated(AppArticle app_article, String category) {
        // Categories whose list was never loaded are left alone; their first load reads the saved
        // article from the database.
        if (mRecyclerViewItemsMap.get(category) != null) {
            List<Object> items = getRecyclerViewItemsByCategory(category);
            // An updated article leaves its old place (matched by guid, as category rows carry
            // another id), so it is listed once.
            for (int i = items.size() - 1; i >= 0; i--)
                if (items.get(i) instanceof AppArticle && app_article.guid.equals(((AppArticle) items.get(i)).guid)) items.remove(i);
            items.add(0, app_article);
            // Lets the screen showing this category know its list changed.
            mRecyclerViewItemsHasBeenUpdated.put(category, true);
        }
    }

    public List<Object> buildRecyclerViewItems(List<AppArticle> appArticles){

        List<Object> recyclerViewItems = new ArrayList<>();


        // The articles are copied into a new list, so inserting ads leaves the caller's list
        // untouched.
        for (int i = 0; i < appArticles.size(); i++) {
            recyclerViewItems.add(appArticles.get(i));
        }

        if(this.areAdsEnabled()) {
            // ads_gap and first_ad_pos are integer resources.
            int ads_gap = this.getResources().getInteger(R.integer.ads_gap);
            // Inserting an ad shifts every later item, so the gap counts the inserted ads too.
            // With first_ad_pos 3, ads_gap 5 and 10 articles, ads go at index 3 (size becomes 11)
            // and index 8 (size 12). The loop then stops at ad_pos 13. ads_gap must be greater than
            // zero for ad_pos to advance.
            for (int ad_pos = this.getResources().getInteger(R.integer.first_ad_pos); ad_pos <= recyclerViewItems.size(); ad_pos += ads_gap) {
                // An ad is never appended after the last item, because ad_pos must be strictly
                // below the size.
                if(recyclerViewItems.size() > ad_pos && !(recyclerViewItems.get(ad_pos) instanceof NativeAdElem)) {
                    recyclerViewItems.add(ad_pos, new NativeAdElem());
                }
            }
        }
        return recyclerViewItems;
    }

    /**
     * Resets all cached recycler view items.
     */
    public void resetRecylcerViewItems() {
        // Only the items are dropped; adapters already built keep the list they were made with
        // until resetRecyclerViewAdapters is called too.
        mRecyclerViewItemsMap = new HashMap<>();
    }

    public void resetRecyclerViewAdapters(){
        mRecyclerViewAdaptersMap = new HashMap<>();
    }

    /**
     * Return RecyclerViewItems for a given category
     */
    public List<Object> getRecyclerViewItemsByCategory(String category){

        // Built once per category name and then reused, so the adapter and
        // addRecyclerViewNewItemAndMarkAsUpdated work on the same list object.
        if (mRecyclerViewItemsMap.get(category) == null) {
            List<AppArticle> appArticles = getArticlesByCategory(category);
            mRecyclerViewItemsMap.put(category, buildRecyclerViewItems(appArticles));
        }
        return mRecyclerViewItemsMap.get(category);
    }

    /**
     * Return the AdapterList for a given category
     */
    public RecyclerViewAdapter getRecyclerViewAdapterByCategory(String category) {

        if (mRecyclerViewAdaptersMap.get(category) == null) {
            // Building an adapter also builds and caches the category's items when they are
            // missing.
            mRecyclerViewAdaptersMap.put(category, new RecyclerViewAdapter(this, getRecyclerViewItemsByCategory(category), category));
        }

        return mRecyclerViewAdaptersMap.get(category);

    }

    private List<AppArticle> getArticlesByCategory(String category){

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        String query = null;
        // "all" and "my_list" are reserved names with their own queries; any other name is matched
        // against APP_CATEGORY.NAME through the link table.
        if(category.equals("all")) return getAllArticles();
        if(category.equals("my_list")) return getFavoritesArticles();
        switch(this.getDatabaseVersion()){
            case DB_VERSION_ORIGINAL:
            case DB_VERSION_JAN16:
                // The category name is bound as a parameter, and the newest articles come first.
                query = "SELECT * FROM APP_ARTICLE JOIN APP_ARTICLE_CATEGORY_NM ON (APP_ARTICLEID = APP_ARTICLE.ID) JOIN APP_CATEGORY ON(APP_CATEGORYID = APP_CATEGORY.ID) WHERE (APP_CATEGORY.NAME=?) ";
                query += " ORDER BY DATE DESC";
                break;
            case DB_VERSION_JAN18:
                query = "SELECT * FROM APP_ARTICLE JOIN APP_ARTICLE_CATEGORY_NM ON (APP_ARTICLEID = APP_ARTICLE.ID) JOIN APP_CATEGORY ON(APP_CATEGORYID = APP_CATEGORY.ID) WHERE (DISABLED!=1) AND ";
                query += " (APP_CATEGORY.NAME=?) ";
                query += " ORDER BY DATE DESC";
                break;
        }

        return AppArticle.findWithQuery(AppArticle.class, query, category);
    }

    public int preloadRecyclerViewItems() {

        String[] feeds = getResources().getStringArray(R.array.category_feeds);

        for (int i = 0; i < feeds.length; i++) {
            String feed = feeds[i];
            // Each category_feeds entry is a comma-separated list whose third field is the tab
            // name, so "a,b,news" loads "news"; an entry with fewer than three fields throws.
            String[] params_feed = feed.split(",");
            String tab_name = params_feed[2];
            try {
                // Builds and caches the initial items of the category
                getRecyclerViewItemsByCategory(tab_name);
            }catch(SQLiteFullException e){
                // Preloading stops at the first database error; a full database returns 1 and any
                // other SQLite error returns 0.
                return 1; // A full database is not treated as a failure
            }catch(SQLiteException e){
                return 0;
            }
        }

        return 1;
    }

    public boolean markAsDisabledArticle(String guid) {
        try {
            // Older schemas have no DISABLED column, so nothing can be marked and the method
            // returns false.
            if(this.getDatabaseVersion() < DB_VERSION_JAN18) return false;

            boolean success = false;
            if (!SugarDbAccess.getSugarDb().getDB().isOpen()) {
                SugarContext.init(this);
            }
            final List<AppArticle> query_list = AppArticle.find(AppArticle.class, "guid = ?", guid);
            if (query_list.size() == 0) {
                return false;
            } else {
                AppArticle e_article = query_list.get(0);
                e_article.disabled = true;
                // Sugar's save returns the row id, so a positive value means the row was written.
                if(e_article.save()>0) success = true;
            }
            return success;
        }catch(SQLiteException e){
            return false;
        }
    }

    public List<AppArticle> getArticlesBySearchString(String searchTerm) {
        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }

        // Single quotes are doubled so the term stays inside the quoted LIKE literal, so "it's"
        // becomes "IT''S"; upper-casing matches the UPPER() columns.
        searchTerm = searchTerm.replace("'", "''");
        searchTerm = searchTerm.toUpperCase();

        String query = null;

        switch(this.getDatabaseVersion()){
            case DB_VERSION_ORIGINAL:
                // The original schema has no APP_TITLE column and its query does not upper-case
                // the columns.
                query = "SELECT * FROM APP_ARTICLE WHERE "+
                        "TITLE LIKE '%"+searchTerm+"%'"+
                        "OR CONTENT LIKE '%"+searchTerm+"%'"+
                        "OR AUTHOR LIKE '%"+searchTerm+"%'"+
                        "OR PACKAGE_ID LIKE '%"+searchTerm+"%'";
                break;
            case DB_VERSION_JAN16:
                query = "SELECT * FROM APP_ARTICLE WHERE "+
                        "UPPER(TITLE) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(CONTENT) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(AUTHOR) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(PACKAGE_ID) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(APP_TITLE) LIKE '%"+searchTerm+"%'";
                break;
            case DB_VERSION_JAN18:
                // The OR terms are grouped so the DISABLED filter applies to every match.
                query = "SELECT * FROM APP_ARTICLE WHERE "+
                        "DISABLED != 1 AND "+
                        "(UPPER(TITLE) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(CONTENT) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(AUTHOR) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(PACKAGE_ID) LIKE '%"+searchTerm+"%'"+
                        "OR UPPER(APP_TITLE) LIKE '%"+searchTerm+"%')";
                break;
        }
        return AppArticle.findWithQuery(AppArticle.class, query);
    }

    /**
     * Finds the schema by probing for columns, newest first, and caches the answer so later calls
     * run no probe.
     */
    private int getDatabaseVersion(){
        if(this.database_version!=0) return this.database_version;

        if(!SugarDbAccess.getSugarDb().getDB().isOpen()){
            SugarContext.init(this);
        }
        try{
            // The query fails with an SQLiteException only when DISABLED is missing, which leads
            // to the probes for older schemas.
            String query = "SELECT * FROM APP_ARTICLE WHERE DISABLED == 1";
            AppArticle.findWithQuery(AppArticle.class, query);
            database_version = DB_VERSION_JAN18;
        }catch(SQLiteException e){
            try{
                // APP_TITLE first appears in the DB_VERSION_JAN16 schema; if this probe fails too,
                // the schema is the original one.
                String query = "SELECT * FROM APP_ARTICLE WHERE APP_TITLE == \"\"";
                AppArticle.findWithQuery(AppArticle.class, query);
                database_version = DB_VERSION_JAN16;
            }catch(SQLiteException e1){
                database_version = DB_VERSION_ORIGINAL;
            }
        }
        return this.database_version;
    }

    public static String getMetadata(Context context, String name) {
        try {
            // Reads a meta-data entry from the manifest; a missing bundle or package gives null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                return aBundle.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // if we can't find it in the manifest, just return null
        }

        return null;
    }

    public static boolean isContentLocationBlocked(String not_available_countries, Application app){
        if(user_ip_location == null) {
            // The country code is read from preferences only while the static cache is empty; with
            // no stored code nothing counts as blocked.
            user_ip_location = AsyncPreferences.getInstance(app).getString(USER_IP_COUNTRY, null);
            if (user_ip_location == null) {
                return false;
            }
        }

        // The list is split on commas and compared exactly, so "US,CA" blocks a user in "CA", but
        // in "US, CA" the second entry is " CA", space included.
        String[] countries = not_available_countries.split(",");
        for(String country : countries){
            if (country.equals(user_ip_location)) return true;
        }

        return false;
    }

    public static String getCurrentUserCountryName(Application app){
        if(user_country_name == null) {
            // Only a non-null name stays cached; while it is missing, each call reads the
            // preferences again.
            user_country_name = AsyncPreferences.getInstance(app).getString(USER_IP_COUNTRY_NAME, null);
        }
        return user_country_name;
    }

    /**
     * Returns the instance saved in onCreate, or null before onCreate has run.
     */
    public static Application getContext(){
        return instance;
    }

    /**
     * Builds a resized-image URL from the cropped or uncropped template, filling %app_domain% and
     * %base64path%.
     */
    public static String getImgResizedUrl(Context n_context, String full_url){
        String url_to_format = "";
        boolean crop_thumbnail = (n_context.getString(R.string.center_crop_thumbnail).equals("true"));
        if(crop_thumbnail) {
            url_to_format = n_context.getString(R.string.resized_croped_img_url);
        }else{
            url_to_format = n_context.getString(R.string.resized_img_url);
        }
        String partial_url = full_url.replace("http://"+n_context.getString(R.string.app_domain), "");
        // Base64.DEFAULT breaks long output into lines, so newlines are removed to keep the result
        // inside one URL.
        String base64data = Base64.encodeToString(partial_url.getBytes(), Base64.DEFAULT).replace("\n", "");

        String ret_string = url_to_format.replace("%app_domain%", n_context.getString(R.string.app_domain));
        ret_string = ret_string.replace("%base64path%", base64data);

        // The ".jpg" suffix is always added after the filled template.
        ret_string += ".jpg";

        return ret_string;
    }

    public static void loadIcon(Context n_context, ImageView iv, String url){

        // A copy at a tenth of the size is shown first, then the full image fades in.
        Glide.with(n_context).load(url).thumbnail(0.1f).transition(DrawableTransitionOptions.withCrossFade()).into(iv);
    }

    public static int dipToPixels(Context context, int dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is truncated to int; at density 1.5, 10 dp gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
    /**
     * For example, 3725 becomes "01:02:05". Hours are not wrapped,
     * so 360000 gives "100:00:00".
     */
    public static String getTimeFromSeconds(int seconds){
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Adds up the character codes, so "ab" gives 97 + 98 = 195; strings with the same characters
     * in another order give the same number.
     */
    private int getIntUniqueIdentifier(String stringToHash){
        char[] hashArray = stringToHash.toCharArray();
        int hash = 0;
        for(char c:hashArray){
            hash+=c;
        }
        return hash;
    }

    public void cancelNotifications(){
        // Clear the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Only the notification posted with the id made in onCreate is removed.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static void startMiniController(final Activity activity){

        // The listeners below can outlive the activity, so they hold it weakly and do nothing once
        // it is gone.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);

        // The controls are wired only when a cast app id is configured and casting is available;
        // otherwise the views keep whatever state the layout gives them.
        if(!activity.getString(R.string.chromecast_videoscast_app_id).equals("") &&
                ChromecastManager.chromecast_available){

            activity.findViewById(R.id.minicontroller_pause).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ChromecastManager.sendCastPause();
                }
            });
            activity.findViewById(R.id.minicontroller_resume).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ChromecastManager.sendCastResume();
                }
            });
            activity.findViewById(R.id.minicontroller_back_30s).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ChromecastManager.sendCastBack(30);
                }
            });

            View.OnClickListener minicontroller_expand_listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ChromecastManager.startBigPlayer(_activity);
                }
            };

            // The expand button and the title both open the full player through one shared
            // listener.
            activity.findViewById(R.id.minicontroller__expand).setOnClickListener(minicontroller_expand_listener);
            activity.findViewById(R.id.minicontroller_title).setOnClickListener(minicontroller_expand_listener);

            // Unless a session is already connected, the bar stays hidden until a playing or
            // paused callback shows it.
            if(ChromecastManager.getInstance().getConnectionStatus() != ChromecastManager.CAST_CONNECTED) {
                activity.findViewById(R.id.minicontroller__layout).setVisibility(View.GONE);
            }

            // The manager is a singleton, so this listener is tied to the activity that made the
            // latest call.
            ChromecastManager.getInstance().setListener(new ChromecastManagerListener(){
                @Override
                public void onSessionStarted() {
                    super.onSessionStarted();
                }

                @Override
                public void onSessionEnded() {
                    super.onSessionEnded();
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    _activity.findViewById(R.id.minicontroller__layout).setVisibility(View.GONE);
                }

                @Override
                public void onContentPlaying(int mediaType, int time) {
                    super.onContentPlaying(mediaType, time);
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ((TextView)_activity.findViewById(R.id.minicontroller_title)).setText(ChromecastManager.getTitle());
                    // While playing, pause is shown and resume hidden; the paused callback swaps
                    // them.
                    _activity.findViewById(R.id.minicontroller__layout).setVisibility(View.VISIBLE);
                    _activity.findViewById(R.id.minicontroller_pause).setVisibility(View.VISIBLE);
                    _activity.findViewById(R.id.minicontroller_resume).setVisibility(View.GONE);
                }

                @Override
                public void onContentPaused(int mediaType, int time) {
                    super.onContentPaused(mediaType, time);
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    ((TextView)_activity.findViewById(R.id.minicontroller_title)).setText(ChromecastManager.getTitle());

                    _activity.findViewById(R.id.minicontroller__layout).setVisibility(View.VISIBLE);
                    _activity.findViewById(R.id.minicontroller_pause).setVisibility(View.GONE);
                    _activity.findViewById(R.id.minicontroller_resume).setVisibility(View.VISIBLE);
                }

                @Override
                public void onContentEnded(){
                    super.onContentEnded();
                    Activity _activity = activityRef.get();
                    if (_activity == null) {
                        return;
                    }
                    _activity.findViewById(R.id.minicontroller__layout).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs after Crashlytics is set up, so the saved handler is whatever default handler was
     * installed at that point.
     */
    private void handleGMSBugCrash() {
        // Save the default exception handler.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Save the UI Thread ID.
        mUIThreadId = Thread.currentThread().getId();
        // Set a custom exception handle.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable th) {
                // Only background threads are handled here, and a throwable is treated as a GMS
                // error when its top stack frame mentions com.google.android.gms.
                if (th != null && thread.getId() != mUIThreadId && th.getStackTrace() != null && th.getStackTrace().length > 0 &&
                        th.getStackTrace()[0].toString().contains("com.google.android.gms")) {
                    // GMS errors on background threads are swallowed; all but
                    // 'Results have already been set' are logged.
                    if (th.getMessage() != null && !th.getMessage().contains("Results have already been set")) {
                        Crashlytics.logException(th);
                    }
                } else if (th != null && thread.getId() != mUIThreadId && th.getStackTrace() != null &&
                        th.getStackTrace().length > 0 && Arrays.toString(th.getStackTrace()).contains("onFilterTouchEventForSecurity")) {
                    // Touch security filter errors on background threads are only logged.
                    Crashlytics.logException(th);
                } else if (mDefaultExceptionHandler != null) {
                    // Everything else, including all UI-thread errors, goes to the saved handler;
                    // with no saved handler the error is dropped.
                    mDefaultExceptionHandler.uncaughtException(thread, th);
                }
            }
        });
    }

}
