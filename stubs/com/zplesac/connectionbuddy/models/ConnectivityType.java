// Stand-in for ConnectionBuddy's ConnectivityType: UNDEFINED is a connection of another kind (e.g. ethernet).
package com.zplesac.connectionbuddy.models;

public enum ConnectivityType {
    WIFI, MOBILE, UNDEFINED, NONE
}
