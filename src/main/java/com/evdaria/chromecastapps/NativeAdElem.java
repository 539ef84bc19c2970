package com.evdaria.chromecastapps;

/**
 * Marks an ad slot in a list's items. The adapter asks NativeAdCache for the ad when it binds the
 * slot.
 */
public class NativeAdElem {
}
