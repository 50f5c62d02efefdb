package com.eldano.merchant;

import android.support.v4.app.Fragment;

/**
 * The activity contains a single {@link AlertDispatchFragment}. The intent extras, which
 * carry the "alert", become the fragment's arguments.
 */
public class AlertDispatchActivity extends AlertActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.alert_dispatch_activity;
	}

	@Override
	protected Fragment createFragment() {
		return new AlertDispatchFragment();
	}
}
