package com.eldano.merchant;

import android.support.v4.app.Fragment;

/**
 * The activity contains a single {@link AlertOpenBookingFragment}. The intent extras, which
 * carry the "alert", become the fragment's arguments.
 */
public class AlertOpenBookingActivity extends AlertActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.alert_openbooking_activity;
	}

	@Override
	protected Fragment createFragment() {
		return new AlertOpenBookingFragment();
	}
}
