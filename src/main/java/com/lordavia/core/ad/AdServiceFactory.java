/*
 * Entry point for ads: init it with the Application, then ask it for each kind of ad service by
 * Platform value.
 */
package com.lordavia.core.ad;

import android.app.Application;

public interface AdServiceFactory {
    enum Platform {
        Default, Facebook
    }

    void init(Application application);

    InterstitialAdService getInterstitialService(Platform type);

    SplashAdService getSplashService(Platform type);

    NativeAdService getNativeService(Platform type);

    AdModeService getModeService(Platform type);
}
