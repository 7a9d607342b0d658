package com.lordavia.common.ads;

import com.lordavia.common.provider.AdServiceProvider;
import com.lordavia.core.ad.AdModeService;
import com.lordavia.core.ad.AdServiceFactory;

public class InterstitialAdManager implements AdModeService {
    private static InterstitialAdManager instance;
    private AdModeService service;

    public static final synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    private InterstitialAdManager() {
        service = AdServiceProvider.getInstance().getModeService(AdServiceFactory.Platform.Default);
    }

    /**
     * Returns the wrapped service's answer, or false without a service, so PageSwitchAdManager then
     * takes its plain showAd path.
     */
    @Override
    public boolean isAlternateMode() {
        if (service != null) {
            return service.isAlternateMode();
        }
        return false;
    }
}
