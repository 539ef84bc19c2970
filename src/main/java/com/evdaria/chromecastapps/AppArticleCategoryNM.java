/*
 * A Sugar join record that pairs an article id with a category id, so one article can sit in
 * several categories and one category can hold many articles.
 */
package com.evdaria.chromecastapps;

import com.orm.SugarRecord;

/**
 * Links one article to one category, stored in APP_ARTICLE_CATEGORY_NM. The field names give the
 * columns APP_ARTICLEID and APP_CATEGORYID used by the category joins.
 */
public class AppArticleCategoryNM extends SugarRecord {

    public Long appArticleid;
    public Long appCategoryid;

    // Sugar builds records read from the database through this constructor.
    public AppArticleCategoryNM() {
    }

    public AppArticleCategoryNM(Long appArticleid, Long appCategoryid) {
        this.appArticleid = appArticleid;
        this.appCategoryid = appCategoryid;
    }

}
