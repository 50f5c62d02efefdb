package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 6 of help: a screen's help item opens the topic of that screen, with or without a session.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpContextTest {

	@Test
	public void signInHelpWithoutSession() throws Exception {
		AppDriver.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final Activity account = AppDriver.waitForNext(10000);
		account.findViewById(R.id.welcome_button_signin).performClick();
		account.findViewById(R.id.account_login_button_help).performClick();
		final Activity help = AppDriver.follow();
		assertTrue(help.getIntent().getBooleanExtra("noMenu", false));
		HelpTopicsTest.assertPage(help, "help/help_login.htm", R.string.help_topic_title_sign_in);
		up(help);
	}

	@Test
	public void calendarHelpItem() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		assertTrue(tapMenu(calendar, R.id.subitem_options_help));
		final Activity help = AppDriver.follow();
		HelpTopicsTest.assertPage(help, "help/help_cal.htm", R.string.help_topic_title_calendar);
		up(help);
	}

	/** Up on a contextual help page closes it. */
	private static void up(final Activity help) {
		((android.support.v4.app.Watson) help).onMenuItemSelected(0, new MenuBuilder(help).add(0, android.R.id.home, 0, "Up"));
		assertTrue(help.isFinishing());
	}

	/**
	 * Selects an item of the activity's options menu as ActionBarSherlock does (the activity's
	 * menu, then its fragments'); gives false when the item is hidden.
	 */
	static boolean tapMenu(final Activity activity, final int id) {
		final MenuBuilder menu = new MenuBuilder(activity);
		final android.support.v4.app.Watson host = (android.support.v4.app.Watson) activity;
		host.onCreatePanelMenu(0, menu);
		host.onPreparePanel(0, null, menu);
		final MenuItem item = menu.findItem(id);
		return item.isVisible() && host.onMenuItemSelected(0, item);
	}
}
