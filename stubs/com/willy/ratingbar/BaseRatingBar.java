// Stand-in for the willy rating bar's BaseRatingBar: a row of five stars; a tap on the n-th star sets rating n.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BaseRatingBar extends LinearLayout {
    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating);
    }

    private static final int STARS = 5;
    private float rating;
    private OnRatingChangeListener listener;

    public BaseRatingBar(Context context) {
        this(context, null);
    }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes are ignored, unlike the willy library, whose srb_ attributes set the star
     * count, step, starting rating and drawables. This bar always has five stars and starts at
     * rating zero.
     */
    public BaseRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        for (int i = 1; i <= STARS; i++) {
            final int stars = i;
            ImageView star = new ImageView(context);
            star.setOnClickListener(v -> setRating(stars));
            addView(star);
        }
        showRating();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(STARS, rating));
        showRating();
        if (listener != null) listener.onRatingChange(this, this.rating);
    }

    public float getRating() {
        return rating;
    }

    private void showRating() {
        for (int i = 0; i < STARS; i++)
            ((ImageView) getChildAt(i)).setImageResource(i < rating ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
    }
}
