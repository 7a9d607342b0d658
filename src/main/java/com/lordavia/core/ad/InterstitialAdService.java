/*
 * Common parent of the interstitial services; it declares only an empty Listener type.
 */
package com.lordavia.core.ad;

public interface InterstitialAdService {
    interface Listener {
    }
}
