/*
 * Forwards splash ad requests to the default-platform splash service, obtained once from
 * AdServiceProvider.
 */
package com.lordavia.common.ads;

import android.view.ViewGroup;

import com.lordavia.common.provider.AdServiceProvider;
import com.lordavia.core.ad.AdServiceFactory;
import com.lordavia.core.ad.SplashAdService;

public class SplashAdManager implements SplashAdService {
    private static SplashAdManager instance;
    private SplashAdService splashService;

    public static final synchronized SplashAdManager getInstance() {
        if (instance == null) {
            instance = new SplashAdManager();
        }
        return instance;
    }

    private SplashAdManager() {
        splashService = AdServiceProvider.getInstance().getSplashService(AdServiceFactory.Platform.Default);
    }

    @Override
    public void show(ViewGroup splashContentContainer, SplashAdService.Listener listener) {
        // Without a service the listener still gets an onFailed callback, so a caller waiting on
        // it is not left hanging; a null listener gets nothing.
        if (splashService == null) {
            if (listener != null) listener.onFailed("no splash ad service");
        } else {
            splashService.show(splashContentContainer, listener);
        }
    }
}
