/*
 * Shows full-screen interstitial ads and counts page switches in the PRE_DEFAULT preferences,
 * showing one every pageSwitchInterval switches. The single service comes from AdServiceProvider
 * when the singleton is first built and is either activity-based or app-wide. Each method branches
 * on which kind it is, and treats any service that is not ActivityInterstitialService as
 * AppInterstitialService. The automatic show paths are gated by the remove-ad flag and the no-ad
 * expiry, and onPageSwitch asks InterstitialAdManager whether to use the normal or the alternate
 * show.
 */
package com.lordavia.common.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.common.MyApp;
import com.lordavia.common.act.PageActivity;
import com.lordavia.common.provider.AdServiceProvider;
import com.lordavia.core.ad.ActivityInterstitialService;
import com.lordavia.core.ad.AdServiceFactory;
import com.lordavia.core.ad.AppInterstitialService;
import com.lordavia.core.ad.InterstitialAdService;

/**
 * 切换页面广告处理类
 */
public class PageSwitchAdManager implements InterstitialAdService {
    private static PageSwitchAdManager instance;
    private SharedPreferences prefs;
    private InterstitialAdService adService;
    /**
     * A negative value turns page-switch ads off in onPageSwitch. A value of 0 or 1 shows an ad on
     * every switch, since the stored counter is at least 1.
     */
    public static int pageSwitchInterval = 12; // 切换12次显示广告

    public static final synchronized PageSwitchAdManager getInstance() {
        if (instance == null) {
            instance = new PageSwitchAdManager();
        }
        return instance;
    }

    private PageSwitchAdManager() {
        prefs = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        adService = AdServiceProvider.getInstance().getInterstitialService(AdServiceFactory.Platform.Default);
    }

    /**
     * Only an activity-based service is preloaded here; an app-wide or null service makes this a
     * no-op.
     */
    public void loadAd(Activity context) {
        if (adService instanceof ActivityInterstitialService) {
            ((ActivityInterstitialService) adService).load(context);
        }
    }

    public void showAd(Activity context) {
        if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            // -1 means no ad-free period was granted; otherwise ads resume once the current time
            // reaches the stored millisecond timestamp.
            long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
            if (noAdExpire == -1 || System.currentTimeMillis() >= noAdExpire) {
                if (adService != null) {
                    if (adService instanceof ActivityInterstitialService) {
                        ((ActivityInterstitialService) adService).show(context);
                    } else {
                        ((AppInterstitialService)adService).show();
                    }
                }
            }
        }
    }

    private void showAdIfDue(Activity activity) {
        if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
            if (noAdExpire == -1 || System.currentTimeMillis() >= noAdExpire) {
                if (adService != null) {
                    if (adService instanceof ActivityInterstitialService) {
                        // A null activity skips the activity-based alternate show but not the
                        // app-wide one.
                        if (activity != null) {
                            ((ActivityInterstitialService)adService).showAlternate(activity);
                        }
                    } else {
                        ((AppInterstitialService)adService).showAlternate();
                    }
                }
            }
        }
    }

    public void loadAdWithListener(Activity context, InterstitialAdService.Listener listener) {
        if (adService != null) {
            if (adService instanceof ActivityInterstitialService) {
                ((ActivityInterstitialService) adService).load(context, listener);
            } else {
                ((AppInterstitialService)adService).load(listener);
            }
        }
    }

    /**
     * Unlike showAd, this path shows regardless of the remove-ad flag and the expiry.
     */
    public void showAdWithListener(Activity context, InterstitialAdService.Listener listener) {
        if (adService != null) {
            if (adService instanceof ActivityInterstitialService) {
                ((ActivityInterstitialService) adService).showWithListener(context);
            } else {
                ((AppInterstitialService)adService).showWithListener(listener);
            }
        }
    }

    public void onPageSwitch(PageActivity activity) {
        if (!MyApp.isChinaBuild() && pageSwitchInterval >= 0) {
            // The counter defaults to 1 and persists across launches. With the interval at 12,
            // calls 1 to 11 raise it from 1 to 12. The 12th call sees 12, shows an ad and stores 1
            // again, so one ad appears per 12 switches.
            int showAdCount = prefs.getInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
            SharedPreferences.Editor ed = prefs.edit();
            if (showAdCount >= pageSwitchInterval) {
                if (InterstitialAdManager.getInstance().isAlternateMode()) {
                    showAdIfDue(activity);
                } else {
                    showAd(activity);
                }
                ed.putInt("KEY_SHOW_PAGE_SWITCH_AD", 1);
            } else {
                ed.putInt("KEY_SHOW_PAGE_SWITCH_AD", showAdCount + 1);
            }
            // apply updates the in-memory value at once and writes to disk later, so the next
            // switch already reads the new count.
            ed.apply();
        }
    }
}
