/*
 * Progress dialog for background work that also shows the native ad from NativeAdProvider's
 * progressAd slot, under an optional message.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.ads.NativeAdProvider;
import com.lordavia.core.ad.NativeAdService;
import com.lordavia.core.ad.model.AdUnit;

/**
 * 用于在后台进行操作时显示的进度对话框，并加载广告
 */
public class AdProgressDialog extends Dialog {
    private TextView messageView;
    private LinearLayout adContainer;
    private final View dividerView;
    private boolean adsEnabled = true; // 是否需要显示广告

    public AdProgressDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.ad_progress_layout);
        messageView = findViewById(R.id.message);
        // The container is picked once, from the slot's type at construction. A small Facebook
        // unit gets its own container; anything else, an unset slot included, uses the default
        // one.
        if (NativeAdProvider.progressAd != null && NativeAdProvider.progressAd.getType() == AdUnit.Type.TYPE_FACEBOOK_SMALL) {
            adContainer = findViewById(R.id.lvFacebookAds);
        } else {
            adContainer = findViewById(R.id.lvAds);
        }
        dividerView = findViewById(R.id.line);
    }

    public AdProgressDialog(Context context) {
        this(context, R.style.default_dialog);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessage(@StringRes int stringId) {
        messageView.setText(stringId);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only read in show, so it must be set before show to take effect.
     */
    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    @Override
    public void show() {
        super.show();
        if (adsEnabled) {
            // Cleared on every show so that showing the same dialog again does not stack ad views;
            // the divider stays hidden until an AdMob view is known to be added.
            adContainer.removeAllViews();
            dividerView.setVisibility(View.GONE);
            View adView = NativeAdProvider.getInstance().getAdView(NativeAdProvider.progressAd, new NativeAdService.Listener() {
            });
            if (adView != null) {
                adContainer.setVisibility(View.VISIBLE);
                // progressAd is non-null here, since getAdView returns null for a null unit.
                if (NativeAdProvider.progressAd.getType() == AdUnit.Type.TYPE_ADMOB) { // AdMob 广告显示分隔线
                    dividerView.setVisibility(View.VISIBLE);
                }
                adContainer.addView(adView);
            }
        }
    }
}
