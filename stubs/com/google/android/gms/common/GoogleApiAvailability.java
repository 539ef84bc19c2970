// Stand-in for Google Play services (availability check): services are reported present, so casting runs, unless a test says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int test_result = ConnectionResult.SUCCESS;

    /** Test hook: what later checks report (default SUCCESS: services present). */
    public static void setTestResult(int result) {
        test_result = result;
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return test_result;
    }
}
