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
     * Returns false in every case, so PageSwitchAdManager always takes its plain showAd path.
     */
    @Override
    public boolean isAlternateMode() {
        if (service != null) {
            service.isAlternateMode();
        }
        return false;
    }
}
