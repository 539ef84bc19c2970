/*
 * Backs the posts ViewPager with a list of page descriptions. Each getItem builds a new fragment
 * from its FragmentsDataEntity, and the state adapter saves and destroys pages as the user swipes.
 */
package com.evdaria.chromecastapps;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts screen's pages, in the order they were added.
 */
public class PostsListPagerAdapter extends FragmentStatePagerAdapter {

    private List<FragmentsDataEntity> pages = new ArrayList<>();

    public PostsListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Pages appear in call order; a page added after the pager is showing needs
     * notifyDataSetChanged to appear.
     */
    public void addFragment(int type, String tag_key, String title) {
        pages.add(new FragmentsDataEntity(type, tag_key, title));
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).getNewFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getPageTitle();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public void destroyAdapter() {
        pages.clear();
        // ViewPager expects a changed count to be announced, so the clear is followed by this
        // notify.
        notifyDataSetChanged();
    }
}
