package com.eldano.merchant;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (mvn -Pstart test): the backend replacement, then the launcher SplashActivity
 * and the screen it opens; prints what that screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppDriver.startBackend();
		AppDriver.launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final Activity screen = AppDriver.waitForNext(30000);
		AppDriver.waitFor(() -> false, 1000);
		System.out.println(AppDriver.screenText(screen));
		AppDriver.screenshot(screen, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}
}
