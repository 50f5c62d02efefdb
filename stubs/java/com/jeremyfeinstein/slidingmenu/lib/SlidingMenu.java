// Stand-in for the SlidingMenu library's SlidingMenu view (com.jeremyfeinstein.slidingmenu.lib),
// which no package registry serves. Only the members the app calls. The menu (behind view) and the
// content are both children of this view; opening the menu shows it in place of the content,
// with no animation and no swiping.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view holding a menu behind the content, and showing one of the two.
 */
public class SlidingMenu extends FrameLayout {
	//
	// Const
	//
	/**
	 * Touch mode: only a swipe from the edge of the screen slides the menu.
	 */
	public static final int TOUCHMODE_MARGIN = 0;
	/**
	 * Mode: the menu is on the left of the content.
	 */
	public static final int LEFT = 0;
	//
	// Data
	//
	/**
	 * The menu, shown behind the content.
	 */
	private View menu;
	/**
	 * The content.
	 */
	private View content;
	/**
	 * True while the menu is shown.
	 */
	private boolean menuShowing;

	//
	// Methods
	//
	public SlidingMenu(Context context) {
		super(context);
	}
	/**
	 * Sets the menu view, behind the content.
	 */
	public void setMenu(View view) {
		if (this.menu != null) {
			removeView(this.menu);
		}
		this.menu = view;
		addView(view, 0);
		update();
	}
	/**
	 * Sets the content view, above the menu.
	 */
	public void setContent(View view) {
		if (this.content != null) {
			removeView(this.content);
		}
		this.content = view;
		addView(view);
		update();
	}
	/**
	 * True while the menu is shown.
	 */
	public boolean isMenuShowing() {
		return this.menuShowing;
	}
	/**
	 * Shows the menu.
	 */
	public void showMenu() {
		this.menuShowing = true;
		update();
	}
	/**
	 * Shows the content and hides the menu.
	 */
	public void showContent() {
		this.menuShowing = false;
		update();
	}
	/**
	 * Shows the menu if the content is shown, else the content.
	 */
	public void toggle() {
		if (this.menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}
	/**
	 * Makes visible the menu or the content, whichever is shown.
	 */
	private void update() {
		if (this.menu != null) {
			this.menu.setVisibility(this.menuShowing ? View.VISIBLE : View.INVISIBLE);
		}
		if (this.content != null) {
			this.content.setVisibility(this.menuShowing ? View.INVISIBLE : View.VISIBLE);
		}
	}
	// The settings below shape the slide and the swipe, which this stand-in does not have.
	public void setShadowWidthRes(int resId) {
	}
	public void setShadowDrawable(int resId) {
	}
	public void setBehindOffsetRes(int resId) {
	}
	public void setTouchModeAbove(int touchMode) {
	}
	public void setMode(int mode) {
	}
	public void setBehindScrollScale(float scale) {
	}
	public void setFadeDegree(float degree) {
	}
	public void setSlidingEnabled(boolean enabled) {
	}
}
