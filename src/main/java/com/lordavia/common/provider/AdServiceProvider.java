/*
 * Singleton AdServiceFactory that the ad managers ask for their services. Every getter returns
 * null and init does nothing, so each manager built from it holds no service and takes its
 * no-service branch. Native views come back null, the splash reports onFailed, and interstitial
 * calls do nothing.
 */
package com.lordavia.common.provider;

import android.app.Application;

import com.lordavia.core.ad.AdModeService;
import com.lordavia.core.ad.AdServiceFactory;
import com.lordavia.core.ad.InterstitialAdService;
import com.lordavia.core.ad.NativeAdService;
import com.lordavia.core.ad.SplashAdService;

public class AdServiceProvider implements AdServiceFactory {
    private static AdServiceFactory instance;

    public static synchronized AdServiceFactory getInstance() {
        if (instance == null) {
            instance = new AdServiceProvider();
        }
        return instance;
    }

    private AdServiceProvider() {

    }

    @Override
    public void init(Application application) {

    }

    @Override
    public InterstitialAdService getInterstitialService(Platform type) {
        return null;
    }

    @Override
    public SplashAdService getSplashService(Platform type) {
        return null;
    }

    @Override
    public NativeAdService getNativeService(Platform type) {
        return null;
    }

    @Override
    public AdModeService getModeService(Platform type) {
        return null;
    }
}
