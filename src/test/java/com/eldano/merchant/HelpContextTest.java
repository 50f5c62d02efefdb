package com.eldano.merchant;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Help: a screen's help item opens the topic of that screen, with or without a session.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpContextTest {

	@Test
	public void signInHelpWithoutSession() throws Exception {
		AppDriver.openLogin().findViewById(R.id.account_login_button_help).performClick();
		final Activity help = AppDriver.follow();
		assertTrue(help.getIntent().getBooleanExtra("noMenu", false));
		HelpTopicsTest.assertPage(help, "help/help_login.htm", R.string.help_topic_title_sign_in);
		up(help);
	}

	@Test
	public void calendarHelpItem() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		AppDriver.tapMenu(calendar, R.id.subitem_options_help);
		final Activity help = AppDriver.follow();
		HelpTopicsTest.assertPage(help, "help/help_cal.htm", R.string.help_topic_title_calendar);
		up(help);
	}

	/** Up on a contextual help page closes it. */
	private static void up(final Activity help) {
		AppDriver.home(help);
		assertTrue(help.isFinishing());
	}
}
