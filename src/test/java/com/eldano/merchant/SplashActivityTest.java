/*
 * Launches SplashActivity with no stored session and checks that it forwards to AccountActivity
 * showing its Welcome view and sign-in text.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher with no stored session opens the sign-in activity on Welcome.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void startWithoutSessionShowsWelcome() {
		AppDriver.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		// The splash forwards on its own, so the test waits up to 10000 ms for whichever activity
		// starts next.
		final Activity screen = AppDriver.waitForNext(10000);
		assertEquals(AccountActivity.class, screen.getClass());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_welcome).getVisibility());
		assertTrue(AppDriver.screenText(screen).contains(screen.getString(R.string.account_welcome_signin)));
	}
}
