package com.eldano.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Class that easies the use of Fragment at an item of a ViewPager.
 * @remarks this class keeps the pager tag at the savedInstanceState bundle.
 */
public class ViewPagerSherlockFragment extends SherlockFragment {

	/**
	 * Bundle key under which the pager tag survives recreation; onCreate and onSaveInstanceState
	 * must use the same key.
	 */
	private final static String STATE_PAGER_TAG = "pagerTag";
	
	private String pagerTag;

	/**
	 * Gets the fixed pager tag, which is used identify the fragment's place at the ViewPager.
	 */
	public String getPagerTag() {
		return this.pagerTag;
	}

	/**
	 * Sets the fixed pager tag, which is used identify the fragment's place at the ViewPager.
	 * @param pagerTag the fixed pager tag to set.
	 */
	public void setPagerTag(String pagerTag) {
		this.pagerTag = pagerTag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh creation, so the tag keeps whatever setPagerTag stored. On
		// recreation the saved value replaces it, and it is null if none was ever set.
		if (savedInstanceState != null) {
			this.pagerTag = savedInstanceState.getString(STATE_PAGER_TAG);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString(STATE_PAGER_TAG, pagerTag);
	}
}
