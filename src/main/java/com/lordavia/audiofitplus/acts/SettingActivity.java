/*
 * A page of three buttons, each handled in onClick. Rating goes to StoreHelper.rateApp, sharing
 * goes to ShareUtils.shareContent with the OTHER platform, and more apps goes to
 * StoreHelper.openPublisherStore.
 */
package com.lordavia.audiofitplus.acts;

import android.os.Bundle;
import android.view.View;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.ShareUtils;
import com.lordavia.common.act.PageActivity;
import com.lordavia.common.util.StoreHelper;

/**
 * Rate the app, share it, or see the publisher's other apps.
 */
public class SettingActivity extends PageActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setupPage();
		findViewById(R.id.butRateApp).setOnClickListener(this);
		findViewById(R.id.butShareApp).setOnClickListener(this);
		findViewById(R.id.butMoreApps).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view do nothing.
		if (v.getId() == R.id.butRateApp) {
			StoreHelper.rateApp(this);
		} else if (v.getId() == R.id.butShareApp) {
			ShareUtils.shareContent(this, ShareUtils.SharePlatform.OTHER);
		} else if (v.getId() == R.id.butMoreApps) {
			StoreHelper.openPublisherStore(this);
		}
	}
}
