/*
 * Hands out native ad views for named ad slots and preloads them. Each unit is routed by its type
 * to one of two platform services, fetched from AdServiceProvider when the singleton is first
 * built. The static AdUnit fields hold the unit for each slot, and callers such as
 * ExitDialogFragment and AdProgressDialog pass them back into getAdView. Whether a view comes back
 * depends on the remove-ad purchase flag and the no-ad expiry time kept in the PRE_DEFAULT
 * preferences.
 */
package com.lordavia.common.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.common.MyApp;
import com.lordavia.common.provider.AdServiceProvider;
import com.lordavia.core.ad.AdServiceFactory;
import com.lordavia.core.ad.NativeAdService;
import com.lordavia.core.ad.model.AdUnit;

public class NativeAdProvider implements NativeAdService {
    public static AdUnit bannerAd;
    public static AdUnit interstitialAd;
    public static AdUnit resultAd;
    public static AdUnit pageAd;
    public static AdUnit feedAd;
    public static AdUnit exitAd;
    public static AdUnit progressAd; // 处理中显示的广告
    private static NativeAdProvider instance;
    private NativeAdService defaultService;
    private NativeAdService facebookService;

    public static final synchronized NativeAdProvider getInstance() {
        if (instance == null) {
            instance = new NativeAdProvider();
        }
        return instance;
    }

    /**
     * Both services are fetched once here; if the factory returns null for a platform, units of
     * that type never get a view or a load.
     */
    private NativeAdProvider() {
        defaultService = AdServiceProvider.getInstance().getNativeService(AdServiceFactory.Platform.Default);
        facebookService = AdServiceProvider.getInstance().getNativeService(AdServiceFactory.Platform.Facebook);
    }

    @Override
    public View getAdView(AdUnit adUnit, NativeAdService.Listener listener) {
        View adView = null;
        if (adUnit != null) {
            SharedPreferences prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
            // A bought remove-ad flag hides every slot, pageAd included. Otherwise the expiry is a
            // millisecond timestamp and -1 means none was granted: with an expiry of 5000, a call
            // at 4999 returns null and one at 5000 gets an ad. pageAd, matched by reference, skips
            // only this expiry test.
            if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
                // 判断无广告是否到期
                long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
                // 页面广告不管权益是不是到期都显示
                if (pageAd == adUnit || noAdExpire == -1 || System.currentTimeMillis() >= noAdExpire) {
                    if (adUnit.getType() == AdUnit.Type.TYPE_FACEBOOK_ALL
                            || adUnit.getType() == AdUnit.Type.TYPE_FACEBOOK_SMALL) {
                        if (facebookService != null) {
                            adView = facebookService.getAdView(adUnit, listener);
                        }
                    } else {
                        if (defaultService != null) adView = defaultService.getAdView(adUnit, listener);
                    }
                }
            }
        }
        return adView;
    }

    /**
     * Asks the service of the unit's type to load it ahead of getAdView.
     */
    @Override
    public void load(AdUnit adUnit, NativeAdService.Listener listener) {
        if (adUnit != null) {
            // Unlike getAdView, loading ignores the purchase flag and the expiry.
            NativeAdService service = adUnit.getType() == AdUnit.Type.TYPE_FACEBOOK_ALL
                    || adUnit.getType() == AdUnit.Type.TYPE_FACEBOOK_SMALL ? facebookService : defaultService;
            if (service != null) service.load(adUnit, listener);
        }
    }
}
