// Stand-in for the Cast framework: a session with the device.
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connected = false;

    public boolean isConnected() {
        return connected;
    }
}
