package com.lordavia.core.common;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for an ad network's banner view, which is not rebuilt here: it shows no ad.
 */
public class BannerAdView extends View {
    public BannerAdView(Context context) {
        super(context);
    }

    public void loadAd() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
