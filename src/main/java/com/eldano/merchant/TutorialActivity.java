package com.eldano.merchant;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The activity contains a single {@link TutorialViewerFragment}, which finishes this activity
 * itself when the user skips or completes the tutorial.
 */
public class TutorialActivity extends SherlockFragmentActivity {

	private static final String VIEWTAG_TUTORIAL = "tutorial";

	// content
	private TutorialViewerFragment contentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored fragment is reused rather than added a second time.
		this.contentFragment = (TutorialViewerFragment) getSupportFragmentManager().findFragmentByTag(VIEWTAG_TUTORIAL);
		if (this.contentFragment == null) {
			this.contentFragment = new TutorialViewerFragment();
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, this.contentFragment, VIEWTAG_TUTORIAL)
				.commit();
		}
	}

	/**
	 * Back shows the previous page. On the first page the fragment finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		this.contentFragment.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clean up
		this.contentFragment = null;
	}
}
