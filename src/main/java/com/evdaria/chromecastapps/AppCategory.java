/*
 * A Sugar record naming one feed category; articles reach it through AppArticleCategoryNM rows.
 */
package com.evdaria.chromecastapps;

import com.orm.SugarRecord;

/**
 * A feed category, stored in APP_CATEGORY. The name is kept without accents ("Musica").
 */
public class AppCategory extends SugarRecord {

    public String name;

    // Sugar builds records read from the database through this constructor.
    public AppCategory() {
    }

    public AppCategory(String name) {
        this.name = name;
    }

}
