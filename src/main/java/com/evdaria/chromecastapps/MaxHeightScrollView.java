/*
 * A scroll view whose height is capped by a maxHeight attribute set in layout XML. The
 * constructors that take an AttributeSet call init to read the cap, and onMeasure swaps the
 * parent's height spec for an AT_MOST spec of that cap before measuring.
 */
package com.evdaria.chromecastapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

	private int maxHeight;
	
    /**
     * No attributes are read here, so maxHeight stays 0 and onMeasure limits the height to zero.
     */
    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs){
    	if(attrs!=null){
    		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
    		// Reads maxHeight and falls back to 200 px when it is
    		// absent.
    		maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 200);
    		a.recycle();
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The parent's height constraint is ignored. With the default of 200 px, content 120 px
    	// tall keeps its 120 px, while content 500 px tall is limited to 200 px and scrolls.
    	heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
