package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start with a stored session: the preload, then the screen of the last menu; a failed
 * preload returns to sign-in. (SplashActivityTest starts without a session.)
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {

	/** Starts the app again as a new process would: nothing is loaded yet, the session is stored. */
	private static Activity restart(final EldanoApp app) {
		app.getDataProvider().clearLocalCache();
		AppDriver.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
		return AppDriver.waitForNext(10000);
	}

	@Test
	public void storedSessionPreloadsAndOpensTheLastMenu() throws Exception {
		final EldanoApp app = AppDriver.app();
		AppDriver.signIn();
		final Activity calendar = restart(app);
		assertEquals(CalendarActivity.class, calendar.getClass());
		assertTrue(app.getDataProvider().hasPreloadedDataSet());
		assertEquals("Ann", app.getDataProvider().getStaff().listStaff.get(0).firstName);
		assertNotNull(app.getSharedData().applicationSettings);

		calendar.findViewById(R.id.item_clients).performClick();
		AppDriver.follow();
		assertEquals(ClientListActivity.class, restart(app).getClass());

		// A starting menu without a screen of its own, such as the camera's, opens the calendar.
		app.getDataProvider().clearLocalCache();
		AppDriver.launch(SplashActivity.class, new Intent(app, SplashActivity.class)
				.putExtra(SplashActivity.INTENT_STARTING_MENU_STATE, MenuState.Camera));
		assertEquals(CalendarActivity.class, AppDriver.waitForNext(10000).getClass());
	}

	@Test
	public void failedPreloadClosesTheSessionAndReturnsToSignIn() throws Exception {
		final EldanoApp app = AppDriver.app();
		AppDriver.signIn();
		// The backend no longer knows the stored session: every preload request is refused.
		AppDriver.postAs(app.getSession().getToken(), "logout.php");

		final Activity screen = restart(app);
		assertEquals(AccountActivity.class, screen.getClass());
		assertFalse(app.getSession().isActive());
		assertTrue(AccountSteps.shows(screen, R.id.view_login));
	}
}
