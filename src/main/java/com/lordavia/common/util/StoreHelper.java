/*
 * Opens Play Store pages for rating, for app details or for the publisher listing, and records
 * that the user rated the app.
 */
package com.lordavia.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lordavia.common.ReviewTracker;

import java.util.List;

public class StoreHelper {
    /**
     * storeUrl is a market-scheme prefix and key is appended to it. If no installed Google Play
     * app can handle that intent, the same key is reused to build the matching web page, chosen by
     * whether the prefix is a search.
     */
    private static void openStore(Context context, String storeUrl, String key) {
        String url = storeUrl + key;

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        boolean marketFound = false;
        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(i, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.packageName.equals("com.android.vending")) {
                // Pinning the package makes the Play app open the link rather than another
                // handler.
                i.setPackage("com.android.vending");
                marketFound = true;
                break;
            }
        }
        // if GP not present on device, open web browser
        if (!marketFound) {
            Uri uri;
            if (storeUrl.contains("search")) {
                uri = Uri.parse("https://play.google.com/store/search?q=pub:" + key);
            } else {
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + key);
            }
            i = new Intent(Intent.ACTION_VIEW, uri);
        }
        context.startActivity(i);
    }

    /**
     * 评论给好评，同时记录，避免再次显示
     */
    public static void rateApp(Context context) {
        // 记录已评论
        SharedPreferences prefs = context.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        // KEY_IS_COMMENTED is set before the store opens, so ExitDialogFragment stops offering the
        // rating prompt even if the user backs out of the store.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("KEY_IS_COMMENTED", true);
        ed.apply();
        ReviewTracker.recordReview();
        openStore(context, "market://details?id=", context.getPackageName());
    }

    /**
     * 打开应用详情页面
     *
     * @param packageId 应用ID
     */
    public static void openAppDetails(Context context, String packageId) {
        openStore(context, "market://details?id=", packageId);
    }

    /**
     * 打开自己开发者的页面
     */
    public static void openPublisherStore(Context context) {
        openStore(context, "market://search?q=pub:", "ExampleDeveloper");
    }

    /**
     * 获取商店页面地址
     */
    public static String getStoreUrl(Context context) {
        // Always the web address, whether or not the Play app is installed.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
