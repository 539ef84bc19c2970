/*
 * A Sugar ORM record for one blog post. Besides the feed fields, it holds app details,
 * availability, a video id, and flags and counters that the app sets on its own.
 */
package com.evdaria.chromecastapps;

import com.orm.SugarRecord;

/**
 * One blog post, stored by Sugar in APP_ARTICLE. Each camelCase field becomes an upper-case,
 * underscore-separated column (pubDate -> PUB_DATE), so the field names must match the columns
 * the queries in UILApplication name.
 */
public class AppArticle extends SugarRecord {

    /**
     * Unlike the id Sugar assigns, this is the feed's own identifier for the post.
     */
    public String guid;
    /** The feed's date text, "EEE, dd MMM yyyy HH:mm:ss Z". */
    public String pubDate;
    /** pubDate as "yyyy-MM-dd HH:mm:ss.SSS", which sorts chronologically as text. */
    public String date;
    public String title;
    public String link;
    public String description;
    public String content;
    /** True once the post has been seen by the notification job, so it is announced only once. */
    public Boolean checked;
    public String author;
    public String packageId;
    public String thumbnail;
    public String appTitle;
    /** Comma-separated country codes where the app is not available. */
    public String notAvailableCountries;
    public String rating;
    public String version;
    public String youtubeId;
    /**
     * Boxed, so a row that was never written reads back as null. RecyclerViewAdapter shows the new
     * mark only for Boolean.TRUE, so null counts as not new.
     */
    public Boolean isNew;
    public Boolean disabled;
    public Integer playedSeconds;
    public Integer totalSeconds;

}
