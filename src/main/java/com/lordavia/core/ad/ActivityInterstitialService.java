/*
 * Interstitial ads that act on a given Activity: each load and show call takes that Activity, and
 * load can also take a listener.
 */
package com.lordavia.core.ad;

import android.app.Activity;

public interface ActivityInterstitialService extends InterstitialAdService {
    void load(Activity activity);

    void load(Activity activity, Listener listener);

    void show(Activity activity);

    void showAlternate(Activity activity);

    void showWithListener(Activity activity);
}
