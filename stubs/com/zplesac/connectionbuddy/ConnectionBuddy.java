// Stand-in for ConnectionBuddy: reports the current connection at once on register, then each connectivity broadcast.
package com.zplesac.connectionbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;
import com.zplesac.connectionbuddy.models.ConnectivityType;

import java.util.HashMap;
import java.util.Map;

public class ConnectionBuddy {
    private static ConnectionBuddy instance;
    private ConnectionBuddyConfiguration configuration;
    private final Map<Object, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized ConnectionBuddy getInstance() {
        if (instance == null) instance = new ConnectionBuddy();
        return instance;
    }

    public void init(ConnectionBuddyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void registerForConnectivityEvents(Object key, final ConnectivityChangeListener listener) {
        unregisterFromConnectivityEvents(key);
        final ConnectivityManager manager = (ConnectivityManager) configuration.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The current state was already reported on register.
                if (!isInitialStickyBroadcast()) listener.onConnectionChange(currentEvent(manager));
            }
        };
        receivers.put(key, receiver);
        configuration.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        listener.onConnectionChange(currentEvent(manager));
    }

    public void unregisterFromConnectivityEvents(Object key) {
        BroadcastReceiver receiver = receivers.remove(key);
        if (receiver != null) configuration.context.unregisterReceiver(receiver);
    }

    public ConnectivityType getNetworkType(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return ConnectivityType.NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return ConnectivityType.WIFI;
            case ConnectivityManager.TYPE_MOBILE: return ConnectivityType.MOBILE;
            default: return ConnectivityType.UNDEFINED;
        }
    }

    private ConnectivityEvent currentEvent(ConnectivityManager manager) {
        ConnectivityType type = getNetworkType(manager);
        return new ConnectivityEvent(type == ConnectivityType.NONE ? ConnectivityState.DISCONNECTED : ConnectivityState.CONNECTED, type);
    }
}
