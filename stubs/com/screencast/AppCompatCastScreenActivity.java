// Stand-in for the screen mirroring library's AppCompatCastScreenActivity: keeps a mirroring flag and logs.
package com.screencast;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class AppCompatCastScreenActivity extends AppCompatActivity {
    private boolean mirroring;

    public void startChromeCast() {
        mirroring = true;
        Log.d("CastScreen", "screen mirroring started");
    }

    public void stopChromeCast() {
        mirroring = false;
        Log.d("CastScreen", "screen mirroring stopped");
    }

    protected boolean isMirroring() {
        return mirroring;
    }
}
