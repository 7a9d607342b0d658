/*
 * Interstitial ads not bound to an Activity; load and the listener show take a listener.
 */
package com.lordavia.core.ad;

public interface AppInterstitialService extends InterstitialAdService {
    void load(Listener listener);

    void show();

    void showAlternate();

    void showWithListener(Listener listener);
}
