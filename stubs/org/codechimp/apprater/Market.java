// Stand-in for AppRater's Market: where the rating page is.
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public abstract class Market {
    public abstract Uri getMarketURI(Context context);
}
