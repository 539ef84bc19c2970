// Stand-in for ConnectionBuddy's ConnectivityState.
package com.zplesac.connectionbuddy.models;

public enum ConnectivityState {
    CONNECTED, DISCONNECTED
}
