package com.evdaria.chromecastapps;

import android.support.v7.app.MediaRouteDialogFactory;

/**
 * The dialog factory set on the app's media route buttons; it keeps the default route chooser and
 * controller dialogs.
 */
public class ThemeableMediaRouteDialogFactory extends MediaRouteDialogFactory {
}
