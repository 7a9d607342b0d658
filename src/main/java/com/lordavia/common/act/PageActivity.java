package com.lordavia.common.act;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.common.ads.PageSwitchAdManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every page: analytics, the destroyed flag, the page-switch count and the routing of
 * permission results to registered listeners.
 */
public class PageActivity extends Activity {
    protected FirebaseAnalytics analytics;
    protected boolean destroyed;
    private List<PermissionResultListener> permissionResultListeners = new ArrayList<>();

    public interface PermissionResultListener {
        boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Counts this page for the page-switch ads.
     */
    protected void setupPage() {
        PageSwitchAdManager.getInstance().onPageSwitch(this);
    }

    public void registerPermissionResultListener(PermissionResultListener listener) {
        permissionResultListeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Offers the result to the registered listeners in order; true when one of them took it.
     */
    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionResultListener listener : permissionResultListeners) {
            if (listener.onPermissionResult(requestCode, permissions, grantResults)) {
                return true;
            }
        }
        return false;
    }
}
