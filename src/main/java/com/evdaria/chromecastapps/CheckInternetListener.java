/*
 * Callback base with empty found and not-found methods; subclasses override what they need.
 */
package com.evdaria.chromecastapps;

public class CheckInternetListener {

    public void onInternetFound() {
    }

    public void onInternetNotFound() {
    }

}
