// Stand-in for the SlidingMenu library's SlidingActivityBase (com.jeremyfeinstein.slidingmenu.lib.app),
// which no package registry serves. Only the member the app calls.
package com.jeremyfeinstein.slidingmenu.lib.app;

/**
 * An activity that hosts a sliding menu.
 */
public interface SlidingActivityBase {
	/**
	 * Opens the menu when the content is shown, and shows the content when the menu is open.
	 */
	void toggle();
}
