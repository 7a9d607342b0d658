/*
 * Application subclass that, on creation, turns off debug logging, stores a Handler and the
 * application context in static fields, initialises the ad service and sets two analytics user
 * properties. Static helpers expose a shared executor and the context, post work through the
 * Handler, and report the build flavour by comparing the fixed string "google_pro" against flavour
 * names.
 */
package com.lordavia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.common.provider.AdServiceProvider;
import com.lordavia.core.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApp extends Application {
	
	/**
	 * Shared pool of four threads, created when the class loads. poolSize holds the same count as
	 * a separate field.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(4);

	public static int poolSize = 4;
	public static int statusIdle = 0;
	public static int statusReady = 1;

	private boolean adsEnabled = true;
	private static Handler mainHandler;

	private static Context appContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.setDebugMode(false);
		// Application.onCreate runs on the main thread, so this Handler posts there.
		// postToMainThread dereferences it and fails if called before onCreate.
		mainHandler = new Handler();
		appContext = this;
		AdServiceProvider.getInstance().init(this);
		setAnalyticsProperties();
	}
	
	private void setAnalyticsProperties() {
		String market = "google_pro";
		String region = "china";
		
		// The channel string contains "google", so this branch is taken: market becomes googleplay
		// and region oversea.
		if ("google_pro".contains("google")) {
			market = "googleplay";
			region = "oversea";
		} else if ("google_pro".contains("huawei_intl")) {
			market = "huawei";
			region = "oversea";
		} else if ("google_pro".contains("oppo_intl")) {
			market = "oppo";
			region = "oversea";
		} else if ("google_pro".contains("samsung_intl")) {
			market = "samsung";
			region = "oversea";
		}
		
		FirebaseAnalytics.getInstance(this).setUserProperty("apk_channel", market);
		FirebaseAnalytics.getInstance(this).setUserProperty("apk_region", region);
	}

	public static boolean isFreeBuild() {
		return "google_pro".equals("google_free");
	}

	public static boolean isProBuild() {
		return "google_pro".equals("google_pro");
	}

	public static boolean isSamsungBuild() {
		return "google_pro".equals("samsung_intl");
	}

	public static boolean isHuaweiBuild() {
		return "google_pro".equals("huawei_intl");
	}

	public static boolean isOppoBuild() {
		return "google_pro".equals("oppo_intl");
	}

	public static boolean isAdHubBuild() {
		return "google_pro".equals("adHub");
	}

	public static boolean isUcBuild() {
		return "google_pro".equals("uc");
	}

	/**
	 * With the channel fixed as "google_pro", this returns true and isChinaBuild returns false.
	 */
	public static boolean isOverseasBuild() {
		return "google_pro".contains("google") || isSamsungBuild() || isHuaweiBuild() || isOppoBuild();
	}

	public static boolean isChinaBuild() {
		return !"google_pro".contains("google");
	}

	public void enableAds() {
		adsEnabled = true;
	}

	public boolean isAdsEnabled() {
		return adsEnabled;
	}

	public void disableAds() {
		adsEnabled = false;
	}

	public static Context getAppContext() {
		return appContext;
	}
	
	public static ExecutorService getExecutorService() {
		return executorService;
	}

	public static void postToMainThread(Runnable task) {
		mainHandler.post(task);
	}

	/**
	 * Ads show only for builds that are neither pro nor UC and whose preferences hold no
	 * remove-ads purchase flag. Since isProBuild is true here, the result is always false.
	 */
	public static boolean shouldShowAds() {
		SharedPreferences sp = MyApp.getAppContext().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
		return !MyApp.isProBuild() && !MyApp.isUcBuild() && !sp.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
	}
}
