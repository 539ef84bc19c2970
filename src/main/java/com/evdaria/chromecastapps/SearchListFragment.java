/*
 * A search page. The user types a term and presses the keyboard's search action or the button. The
 * fragment then fills its own list with UILApplication.getArticlesBySearchString results and
 * redraws it. Unlike the category pages, it owns its adapter and item list instead of taking them
 * from the application. The adapter is rebuilt with each view, but the list belongs to the
 * fragment instance.
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The search page: a search box and the stored articles matching the term.
 */
public class SearchListFragment extends Fragment {

    private EditText search_box;
    /**
     * Lives as long as the fragment, so results from an earlier view reappear when the view is
     * rebuilt.
     */
    private List<Object> search_items = new ArrayList<>();
    private RecyclerViewAdapter search_adapter;

    public SearchListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The listeners reach the fragment through a weak reference; once it is gone, they do
        // nothing.
        final WeakReference<SearchListFragment> fragmentRef = new WeakReference<>(this);

        search_adapter = new RecyclerViewAdapter((UILApplication) getActivity().getApplication(), search_items, "search");
        RecyclerView search_results = view.findViewById(R.id.search_results);
        search_results.setLayoutManager(new LinearLayoutManager(getActivity()));
        search_results.setAdapter(search_adapter);

        search_box = view.findViewById(R.id.search_box);
        search_box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SearchListFragment fragment = fragmentRef.get();
                // Returning false for other actions leaves them to the keyboard's default
                // handling.
                if (fragment == null || actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                fragment.search();
                return true;
            }
        });
        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchListFragment fragment = fragmentRef.get();
                if (fragment == null) return;
                fragment.search();
            }
        });
        return view;
    }

    private void search() {
        String term = search_box.getText().toString().trim();
        // A blank or spaces-only term keeps the previous results.
        if (term.equals("")) return;

        // Cleared and refilled in place, because the adapter holds this same list object.
        search_items.clear();
        search_items.addAll(((UILApplication) getActivity().getApplication()).getArticlesBySearchString(term));
        search_adapter.notifyDataSetChanged();

        hideKeyboard(getActivity());
    }

    /**
     * Static so any activity can use it; it works from the activity's focus, not from this
     * fragment.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a throwaway view is used, so there is always a view to ask for a
        // window token.
        if (view == null) view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // search reads search_box, so it is reached only through the listeners of the view being
        // destroyed here.
        search_box = null;
        super.onDestroyView();
    }
}
