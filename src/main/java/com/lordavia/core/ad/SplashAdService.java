/*
 * Shows a splash ad inside the given container, and reports a failure as a reason string.
 */
package com.lordavia.core.ad;

import android.view.ViewGroup;

public interface SplashAdService {
    interface Listener {
        void onFailed(String reason);
    }

    void show(ViewGroup splashContentContainer, Listener listener);
}
