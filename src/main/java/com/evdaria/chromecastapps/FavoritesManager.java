/*
 * Holds the favourite article ids as strings in memory. They are loaded once from the preferences
 * at construction and written back as one comma-joined string after every add or remove.
 * isFavorite guards both changes, so the list never holds duplicates. getJoinedIds serves both the
 * stored value and query building.
 */
package com.evdaria.chromecastapps;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the ids of the favourite articles, stored as one comma-joined preference so they survive
 * restarts. Articles that were never saved have no id and cannot be favourites.
 */
public class FavoritesManager {

    private static final String FAVORITES_KEY = "favorites_ids";

    private UILApplication app;
    private List<String> favorite_ids = new ArrayList<>();

    public FavoritesManager(UILApplication app) {
        this.app = app;
        String stored_ids = AsyncPreferences.getInstance(app).getString(FAVORITES_KEY, "");
        // An empty stored value would split into one empty id, so it is skipped and the list
        // starts empty.
        if (!stored_ids.equals("")) {
            favorite_ids.addAll(Arrays.asList(stored_ids.split(",")));
        }
    }

    public void addFavorites(AppArticle article) {
        // Ids are compared as decimal strings, e.g. id 12 becomes "12", matching what the split
        // stored string yields.
        if (article.getId() == null || isFavorite(article)) return;
        favorite_ids.add(Long.toString(article.getId()));
        store();
    }

    public void removeFavorites(AppArticle article) {
        if (!isFavorite(article)) return;
        // List.remove(Object) drops the first equal string; with no duplicates, that is the only
        // one.
        favorite_ids.remove(Long.toString(article.getId()));
        store();
    }

    public boolean isFavorite(AppArticle article) {
        return article.getId() != null && favorite_ids.contains(Long.toString(article.getId()));
    }

    public boolean thereIsFavorites() {
        return !favorite_ids.isEmpty();
    }

    /**
     * The ids joined by commas, e.g. "12,40,7", for an SQL IN list; empty when there are none.
     */
    public String getJoinedIds() {
        return TextUtils.join(",", favorite_ids);
    }

    private void store() {
        AsyncPreferences.getInstance(app).putString(FAVORITES_KEY, getJoinedIds());
    }

}
