/*
 * Swaps one view for another inside the same parent without changing the order of its siblings.
 */
package com.evdaria.chromecastapps;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

    /**
     * Puts new_view where old_view is: same parent, same index, same layout params. old_view must
     * have a parent and new_view must have none.
     */
    public static void replaceView(View old_view, View new_view) {
        ViewGroup parent = (ViewGroup) old_view.getParent();
        int index = parent.indexOfChild(old_view);
        ViewGroup.LayoutParams params = old_view.getLayoutParams();
        // Removing the old view first frees its index, so the new view lands exactly where the old
        // one was.
        parent.removeViewAt(index);
        parent.addView(new_view, index, params);
    }

}
