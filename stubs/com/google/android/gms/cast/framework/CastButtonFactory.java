// Stand-in for the Cast framework: puts a MediaRouteButton in the cast menu item.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) throw new IllegalArgumentException("menu has no item " + menuResourceId);
        if (!(item.getActionView() instanceof MediaRouteButton)) item.setActionView(new MediaRouteButton(context));
        return item;
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // Only forces the button visible; no cast route selector is set, unlike the real factory.
        button.setVisibility(android.view.View.VISIBLE);
    }
}
