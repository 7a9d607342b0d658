/*
 * Native ads per AdUnit: load one in advance, or get its view, each with a listener.
 */
package com.lordavia.core.ad;

import android.view.View;

import com.lordavia.core.ad.model.AdUnit;

public interface NativeAdService {
    interface Listener {
    }

    View getAdView(AdUnit adUnit, Listener listener);

    void load(AdUnit adUnit, Listener listener);
}
