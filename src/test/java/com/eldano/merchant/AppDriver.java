package com.eldano.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host would: starts the backend replacement, launches activities, follows
 * the activities they start and runs the main looper while the app's background work answers.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Creates, starts and resumes an activity with the given intent. */
	public static <T extends Activity> T launch(final Class<T> activityClass, final Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Launches the activity that the app started last (past the TopLevelActivity trampoline). */
	public static Activity follow() {
		Intent intent = null;
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (!next.getComponent().getClassName().equals(TopLevelActivity.class.getName())) {
				intent = next;
			}
		}
		if (intent == null) {
			return null;
		}
		try {
			return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds or the time is out; returns the condition. */
	public static boolean waitFor(final BooleanSupplier condition, final long timeoutMs) {
		final long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the main looper until the app starts another activity, then launches that one. */
	public static Activity waitForNext(final long timeoutMs) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, timeoutMs);
		return follow();
	}

	/** The action bar title and the texts of every shown TextView, one a line. */
	public static String screenText(final Activity activity) {
		final StringBuilder text = new StringBuilder("[" + activity.getTitle() + "]\n");
		appendTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void appendTexts(final View view, final StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), text);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(final Activity activity, final String path) throws Exception {
		final View root = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
