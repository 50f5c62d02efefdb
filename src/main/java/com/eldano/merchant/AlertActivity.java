package com.eldano.merchant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The activity contains a single {@link AlertFragment}. The intent extras, which
 * carry the "alert", become the fragment's arguments. The open-booking and dispatch alerts'
 * activities host their own fragments in the same way.
 */
public class AlertActivity extends EldanoActivity {

	// execution
	private boolean isExecutionReady;

	// content
	private Fragment contentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment shows the indeterminate progress while a request is pending.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
	}

	/**
	 * A restored fragment keeps its alert in its own saved state. Without extras there is no
	 * alert to show, and isExecutionReady stays false.
	 */
	private void initializeData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		this.contentFragment = getSupportFragmentManager().findFragmentByTag(VIEWTAG_CONTENT);
		if (this.contentFragment == null && extras != null) {
			this.contentFragment = createFragment();
			this.contentFragment.setArguments(extras);
			replaceContentView(this.contentFragment);
		}

		this.isExecutionReady = (this.contentFragment != null);
	}

	/** The layout of the alert's fragment. */
	protected int getLayoutId() {
		return R.layout.alert_activity;
	}

	/** A new fragment for the alert. */
	protected Fragment createFragment() {
		return new AlertFragment();
	}

	private void initializeUi(Bundle savedInstanceState) {
		// action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.alert_list_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransitionForAlert();
				break;

			default:
				eventConsumed = false;
		}

		return eventConsumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransitionForAlert();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clean up
		this.contentFragment = null;
	}

	@Override
	public MenuState getMenuState() {
		return MenuState.Alerts;
	}

	@Override
	public boolean isExecutionReady() {
		return this.isExecutionReady;
	}

	/**
	 * This must follow finish or super.onBackPressed immediately for the animation to apply.
	 */
	private void overridePendingTransitionForAlert() {
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
