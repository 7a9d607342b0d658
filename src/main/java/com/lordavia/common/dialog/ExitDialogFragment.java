/*
 * Shows a bottom sheet when the user leaves the main screen. It offers either a rating prompt or a
 * plain exit with a native ad. Which layout appears depends on the China build flag and on the
 * KEY_IS_COMMENTED preference, which StoreHelper.rateApp sets. The ad comes from
 * NativeAdProvider's exitAd slot.
 */
package com.lordavia.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.ads.NativeAdProvider;
import com.lordavia.common.util.StoreHelper;
import com.lordavia.core.ad.NativeAdService;

/**
 * 主页面返回键提示本类
 */
public class ExitDialogFragment extends DialogFragment {
    /**
     * Ad slot in the inflated layout; it is hidden in the rating layout and made visible only when
     * NativeAdProvider returns a view.
     */
    LinearLayout adContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_bottom_exit, container, false);

        Button btnSure = v.findViewById(R.id.btn_sure);
        Button cancel = v.findViewById(R.id.btn_cancel);
        adContainer = v.findViewById(R.id.lvAds);

        SharedPreferences prefs = getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
        boolean isCommented = prefs.getBoolean("KEY_IS_COMMENTED", false);
        // Rating layout: the sure button opens the store and closes only the dialog, leaving the
        // activity running, while cancel closes both.
        if (!isCommented && !MyApp.isChinaBuild()) {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreHelper.rateApp(getActivity());
                    dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
            adContainer.setVisibility(View.GONE);
        } else { // 根据commented情况来显示
            // Exit layout, used once the user has rated or on a China build: the rating button and
            // prompt are hidden and cancel becomes the exit button.
            btnSure.setVisibility(View.GONE);
            cancel.setText(R.string.sure_exit_app);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getActivity().finish();
                }
            });
            v.findViewById(R.id.rate_prompt_layout).setVisibility(View.GONE);
            // 广告
            View exitAdView = NativeAdProvider.getInstance().getAdView(NativeAdProvider.exitAd, new NativeAdService.Listener() {
            });
            // getAdView returns null when ads are bought off, the no-ad period is still running,
            // the slot is unset or no service exists; the container is then not made visible.
            if (exitAdView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(exitAdView);
            }
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Pins the sheet to the bottom edge at full screen width, with its height fitting the
            // content.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public int getTheme() {
        return R.style.ActionSheetDialogStyle;
    }
}
