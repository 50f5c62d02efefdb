/*
 * Walks the tutorial opened from the help screen's banner and checks each visited page by its
 * counter label and its text. open clicks the banner and returns the activity that follows it.
 * assertPage waits up to 5 seconds for the page text before reading the counter, because pages
 * fill in after the click.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tutorial from the help screen's banner, page by page; Next on the last page and
 * Back (or Skip) on the first close it.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Test
	public void helpBannerOpensTheTutorialPages() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		calendar.findViewById(R.id.item_assistant).performClick();
		final Activity help = AppDriver.follow();
		Activity tutorial = open(help);
		assertPage(tutorial, "1/7", R.string.tutorial_business_welcome);
		assertTrue(AppDriver.screenText(tutorial).contains(tutorial.getString(R.string.tutorial_business_welcome_title)));
		// Six Next taps move from page 1 to page 7 of 7, and one more Next closes the tutorial.
		for (int i = 0; i < 6; i++) {
			tutorial.findViewById(R.id.next_page).performClick();
		}
		assertPage(tutorial, "7/7", R.string.tutorial_business_business_pictures);
		tutorial.findViewById(R.id.next_page).performClick();
		assertTrue(tutorial.isFinishing());

		tutorial = open(help);
		tutorial.findViewById(R.id.next_page).performClick();
		assertPage(tutorial, "2/7", R.string.tutorial_business_menu);
		// Turned, the pages that the pager restores keep their content.
		tutorial = AppDriver.recreate(tutorial);
		assertPage(tutorial, "2/7", R.string.tutorial_business_menu);
		// Back steps to the previous page first; only on page 1 does it finish the activity.
		tutorial.onBackPressed();
		assertPage(tutorial, "1/7", R.string.tutorial_business_welcome);
		assertFalse(tutorial.isFinishing());
		tutorial.onBackPressed();
		assertTrue(tutorial.isFinishing());
	}

	private static Activity open(final Activity help) {
		help.findViewById(R.id.tutorial_banner).performClick();
		final Activity tutorial = AppDriver.follow();
		// Fails the test unless the banner leads to TutorialActivity.
		assertEquals(TutorialActivity.class, tutorial.getClass());
		return tutorial;
	}

	private static void assertPage(final Activity tutorial, final String counter, final int text) {
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(tutorial).contains(tutorial.getString(text)), 5000));
		assertEquals(counter, ((TextView) tutorial.findViewById(R.id.page_counter_label)).getText().toString());
	}
}
