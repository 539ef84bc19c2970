// Stand-in for Google Play services app indexing: start() answers success when the client is connected.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    public static final Api APP_INDEX_API = new Api("AppIndex.API");

    public static final class AppIndexApi {
        public static PendingResult<Status> start(GoogleApiClient client, Action action) {
            // Only the connected flag decides the status; the action is not recorded or sent.
            return new PendingResult<>(client.isConnected() ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
    }
}
