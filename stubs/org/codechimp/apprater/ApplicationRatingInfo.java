// Stand-in for AppRater's ApplicationRatingInfo: the app's version name and code from PackageManager.
package org.codechimp.apprater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApplicationRatingInfo {
    private String versionName = "";
    private int versionCode;

    private ApplicationRatingInfo() {}

    public static ApplicationRatingInfo createApplicationInfo(Context context) {
        ApplicationRatingInfo info = new ApplicationRatingInfo();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Unknown package: keep the empty name and code 0.
        }
        return info;
    }

    public String getApplicationVersionName() {
        return versionName;
    }

    public int getApplicationVersionCode() {
        return versionCode;
    }
}
