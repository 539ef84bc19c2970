/*
 * Holds a page's type, tag key and title, and builds the matching fragment on request: SCREENPOSTS
 * gives a ScreenPostsListFragment for the tag key, SEARCH gives a new SearchListFragment.
 */
package com.evdaria.chromecastapps;

import android.support.v4.app.Fragment;

class FragmentsDataEntity {

    public static final int SCREENPOSTS = 0;
    public static final int SEARCH = 2;
    public static final String MY_LIST_TAGKEY_CONST = "my_list";

    private int type;
    private String tag_key;
    private String page_title;

    public FragmentsDataEntity(int type, String tag_key, String page_title)
    {
        this.type = type;

        this.tag_key = tag_key;

        this.page_title = page_title;

    }

    private int getType() {
        return type;
    }

    private String getTag_key() {
        return tag_key;
    }

    public String getPageTitle() { return page_title; }


    public Fragment getNewFragment()
    {
        switch (getType())
        {
            case FragmentsDataEntity.SCREENPOSTS:
                return ScreenPostsListFragment.newInstance(
                        getTag_key()
                );
            case FragmentsDataEntity.SEARCH:
                return new SearchListFragment();
        }

        // Any other type, for example 1, falls through to here, so callers can get null instead of
        // a fragment.
        return null;
    }
}
