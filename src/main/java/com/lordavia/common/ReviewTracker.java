/*
 * Wraps a LocalBroadcastManager on the app context. registerHideLocks and registerHideAds
 * subscribe a receiver to one action each, unregister removes the receiver from every action it
 * was registered for, and recordReview broadcasts the hide-locks action. These broadcasts never
 * leave the app process.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts of what a review or a purchase unlocks. A review hides the pad locks.
 */
public class ReviewTracker {
	public static final String ACTION_HIDE_LOCKS = "com.lordavia.common.ACTION_HIDE_LOCKS";
	public static final String ACTION_HIDE_ADS = "com.lordavia.common.ACTION_HIDE_ADS";

	public static void registerHideLocks(BroadcastReceiver receiver) {
		broadcasts().registerReceiver(receiver, new IntentFilter(ACTION_HIDE_LOCKS));
	}

	public static void registerHideAds(BroadcastReceiver receiver) {
		broadcasts().registerReceiver(receiver, new IntentFilter(ACTION_HIDE_ADS));
	}

	public static void unregister(BroadcastReceiver receiver) {
		broadcasts().unregisterReceiver(receiver);
	}

	public static void recordReview() {
		broadcasts().sendBroadcast(new Intent(ACTION_HIDE_LOCKS));
	}

	private static LocalBroadcastManager broadcasts() {
		return LocalBroadcastManager.getInstance(MyApp.getAppContext());
	}
}
