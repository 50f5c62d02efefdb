// Stand-in for the SlidingMenu library's SlidingFragmentActivity, ActionBarSherlock flavour
// (com.jeremyfeinstein.slidingmenu.lib.app), which no package registry serves. Only the members the
// app calls. The SlidingMenu is the activity's content view and holds both the menu and the content.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A fragment activity with a sliding menu behind its content.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity implements SlidingActivityBase {
	//
	// Const
	//
	/**
	 * Saved state entry: true when the menu is open.
	 */
	private static final String STATE_OPEN = "SlidingActivityHelper.open";
	//
	// Data
	//
	/**
	 * The sliding menu, created in {@link #onCreate(Bundle)}.
	 */
	private SlidingMenu slidingMenu;

	//
	// Methods
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.slidingMenu = new SlidingMenu(this);
	}
	/**
	 * Opens the menu when the bundle says it was open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_OPEN, false)) {
			this.slidingMenu.showMenu();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_OPEN, this.slidingMenu.isMenuShowing());
	}
	/**
	 * Sets the content, in front of the menu.
	 */
	@Override
	public void setContentView(int layoutResID) {
		this.slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, this.slidingMenu, false));
		if (this.slidingMenu.getParent() == null) {
			super.setContentView(this.slidingMenu);
		}
	}
	/**
	 * Sets the menu, behind the content.
	 */
	public void setBehindContentView(int layoutResID) {
		this.slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, this.slidingMenu, false));
	}
	public SlidingMenu getSlidingMenu() {
		return this.slidingMenu;
	}
	/**
	 * Whether the action bar slides with the content; the stand-in does not slide.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}
	public void toggle() {
		this.slidingMenu.toggle();
	}
}
