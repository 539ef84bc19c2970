/*
 * A ViewPager page that shows one category. It finds that category's adapter, kept by
 * UILApplication, under the tag key from its arguments. On resume it refreshes the adapter when
 * the application has flagged the category as changed.
 */
package com.evdaria.chromecastapps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One category page: the application's adapter of that category in a vertical list.
 */
public class ScreenPostsListFragment extends Fragment {

    private static final String TAG_KEY = "tag_key";

    private RecyclerView posts_list;

    public interface OnItemSelectedListener {
        void onPostItemSelected(String link);
    }

    /**
     * Use this rather than a constructor argument; arguments survive when the system recreates the
     * fragment.
     */
    public static ScreenPostsListFragment newInstance(String tag_key) {
        ScreenPostsListFragment fragment = new ScreenPostsListFragment();
        Bundle args = new Bundle();
        args.putString(TAG_KEY, tag_key);
        fragment.setArguments(args);
        return fragment;
    }

    private String getTagKey() {
        return getArguments().getString(TAG_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_posts_list, container, false);
        posts_list = view.findViewById(R.id.posts_list);
        posts_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The same adapter instance comes back each time the page is rebuilt, so its ad slots and
        // items carry over.
        posts_list.setAdapter(((UILApplication) getActivity().getApplication()).getRecyclerViewAdapterByCategory(getTagKey()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UILApplication app = (UILApplication) getActivity().getApplication();
        // e.g. "my_list" after a post was starred or unstarred
        if (Boolean.TRUE.equals(app.mRecyclerViewItemsHasBeenUpdated.get(getTagKey()))) {
            app.getRecyclerViewAdapterByCategory(getTagKey()).notifyDataSetChanged();
            // The flag is reset after the refresh, so later resumes skip it until the category
            // changes again.
            app.mRecyclerViewItemsHasBeenUpdated.put(getTagKey(), false);
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter outlives this page (the application keeps it), so it must not keep the list.
        posts_list.setAdapter(null);
        // Drops the destroyed view, since the fragment instance may live on in the pager's saved
        // state.
        posts_list = null;
        super.onDestroyView();
    }
}
