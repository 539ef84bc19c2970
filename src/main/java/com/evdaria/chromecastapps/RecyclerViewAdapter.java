/*
 * Adapts a mixed list of AppArticle and NativeAdElem items to two kinds of row: article rows
 * inflated from list_item_article, and bare FrameLayouts that host ad views. Ads are taken from
 * UILApplication.native_ad_cache the first time a slot is bound, then remembered per slot.
 * Scrolling back therefore shows the same ad rather than using up new ones. Taps on an article row
 * go to the hosting activity when it implements ScreenPostsListFragment.OnItemSelectedListener.
 */
package com.evdaria.chromecastapps;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of one category: articles, and ad slots (NativeAdElem) that each get one ad from the
 * shared cache the first time they are bound.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ARTICLE = 0;
    private static final int TYPE_AD = 1;

    /**
     * Held by reference, not copied, so changes made by others appear only after a notify call.
     */
    private List<Object> items;

    /**
     * The ad taken for each slot; a null value means the cache had none and the slot stays empty.
     */
    private Map<NativeAdElem, NativeAd> slot_ads = new HashMap<>();

    /**
     * items is the application's cached list of the category, changed in place when posts arrive.
     */
    public RecyclerViewAdapter(UILApplication app_context, List<Object> items, String category) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a NativeAdElem is treated as an article and cast as one in
        // onBindViewHolder.
        return (items.get(position) instanceof NativeAdElem) ? TYPE_AD : TYPE_ARTICLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            FrameLayout ad_frame = new FrameLayout(parent.getContext());
            // The width matches the list and the height wraps the ad, so an empty frame takes no
            // space.
            ad_frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AdViewHolder(ad_frame);
        }
        return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_article, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        if (holder instanceof AdViewHolder) {
            FrameLayout ad_frame = ((AdViewHolder) holder).ad_frame;
            // A recycled frame may still hold another slot's ad view, so it is emptied first.
            ad_frame.removeAllViews();

            // containsKey rather than a null check: a slot that got null stays empty for good and
            // never asks the cache again. NativeAdElem does not override equals, so each slot
            // object is its own key and no two slots share an ad.
            if (!slot_ads.containsKey(item))
                slot_ads.put((NativeAdElem) item, UILApplication.native_ad_cache.getAd());

            NativeAd native_ad = slot_ads.get(item);
            if (native_ad == null) {
                // GONE, not INVISIBLE, collapses the row instead of leaving a blank gap.
                ad_frame.setVisibility(View.GONE);
                return;
            }

            // The ad view may still sit in a recycled row, or in a list whose view was destroyed.
            View ad_view = native_ad.getAdView();
            if (ad_view.getParent() != null)
                ((ViewGroup) ad_view.getParent()).removeView(ad_view);
            ad_frame.addView(ad_view);
            ad_frame.setVisibility(View.VISIBLE);
            return;
        }

        ArticleViewHolder row = (ArticleViewHolder) holder;
        AppArticle article = (AppArticle) item;
        // Stored so the click handler knows which article this reused holder shows now.
        row.article = article;

        row.title.setText(article.title);
        // Falls back to the author when the app title is null or empty.
        row.subtitle.setText((article.appTitle != null && !article.appTitle.equals("")) ? article.appTitle : article.author);
        row.date.setText(Util.humanTime(row.itemView.getContext(), article.pubDate));
        // Boolean.TRUE.equals treats a null isNew as false without unboxing it.
        row.new_mark.setVisibility(Boolean.TRUE.equals(article.isNew) ? View.VISIBLE : View.GONE);
        UILApplication.loadIcon(row.itemView.getContext(), row.thumbnail, article.thumbnail);
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout ad_frame;

        AdViewHolder(FrameLayout ad_frame) {
            super(ad_frame);
            this.ad_frame = ad_frame;
        }
    }

    /**
     * The holder is its own click listener, set once at creation; a click opens whichever article
     * was bound to it last.
     */
    private static class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, subtitle, date, new_mark;
        ImageView thumbnail;
        AppArticle article;

        ArticleViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.article_title);
            subtitle = view.findViewById(R.id.article_subtitle);
            date = view.findViewById(R.id.article_date);
            new_mark = view.findViewById(R.id.article_new);
            thumbnail = view.findViewById(R.id.article_thumbnail);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row lives in the screen's activity; that screen opens the post.
            if (article != null && v.getContext() instanceof ScreenPostsListFragment.OnItemSelectedListener)
                ((ScreenPostsListFragment.OnItemSelectedListener) v.getContext()).onPostItemSelected(article.link);
        }
    }
}
