package com.eldano.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Drives the app as its host would: starts the backend replacement, launches activities, follows
 * the activities they start and runs the main looper while the app's background work answers.
 */
public final class AppDriver {

	private AppDriver() {
	}

	private static final AtomicInteger ACCOUNTS = new AtomicInteger();

	/** Starts the backend replacement once per test run. */
	public static void startBackend() {
		BackendServer.start();
	}

	/** POSTs form fields to a script of the backend replacement and returns its answer. */
	public static String post(final String script, final String... namesAndValues) throws Exception {
		startBackend();
		final StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Registers a new business (wizNewAccount.php c_account, as the app's wizard sends it) with a
	 * new e-mail address, and returns that address; the password is "secret1".
	 */
	public static String registerBusiness() throws Exception {
		final String email = "owner" + System.nanoTime() + "-" + ACCOUNTS.incrementAndGet() + "@shop.example";
		post("wizNewAccount.php", "what", "c_account", "data", "{\"reg_type\":0,\"account_type\":0,"
				+ "\"firstname\":\"Ann\",\"lastname\":\"Owner\",\"phone\":\"5145550100\",\"seg_id\":1,"
				+ "\"segment\":\"Hair salon\",\"biz_name\":\"Ann's Salon\",\"country\":\"Canada\","
				+ "\"address\":\"1 Main Street\",\"city\":\"Montreal\",\"prov_state\":\"QC\",\"pczip\":\"H2X 1Y4\","
				+ "\"account_mode\":\"create_account\",\"email\":\"" + email + "\",\"password\":\"secret1\"}");
		return email;
	}

	/**
	 * Registers a new business and signs in from the app's start (Splash, Welcome, Login) as a
	 * person would; returns the calendar that the sign-in opens.
	 */
	public static CalendarActivity signIn() throws Exception {
		final String email = registerBusiness();
		launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final Activity account = waitForNext(10000);
		account.findViewById(R.id.welcome_button_signin).performClick();
		((EditText) account.findViewById(R.id.login_text_email)).setText(email);
		((EditText) account.findViewById(R.id.login_text_password)).setText("secret1");
		((Button) account.findViewById(R.id.account_login_button_signin)).performClick();
		waitFor(() -> hasStarted(CalendarActivity.class), 20000);
		return launchStarted(CalendarActivity.class);
	}

	/** The activities that the app started and that no launch took yet, oldest first. */
	private static final List<Intent> STARTED = new ArrayList<Intent>();

	private static List<Intent> started() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			STARTED.add(next);
		}
		return STARTED;
	}

	/** Whether the app started an activity of the given class that was not launched yet. */
	public static boolean hasStarted(final Class<? extends Activity> activityClass) {
		for (Intent intent : started()) {
			if (intent.getComponent().getClassName().equals(activityClass.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Launches the last started intent of the given activity class and drops the others. */
	public static <T extends Activity> T launchStarted(final Class<T> activityClass) {
		Intent found = null;
		for (Intent intent : started()) {
			if (intent.getComponent().getClassName().equals(activityClass.getName())) {
				found = intent;
			}
		}
		STARTED.clear();
		return found == null ? null : launch(activityClass, delivered(found));
	}

	/** The activities launched so far, to end those that finish as a device does. */
	private static final List<ActivityController<? extends Activity>> LAUNCHED = new ArrayList<ActivityController<? extends Activity>>();

	/** Creates, starts and resumes an activity with the given intent. */
	public static <T extends Activity> T launch(final Class<T> activityClass, final Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		LAUNCHED.removeIf(launched -> launched.get().getApplication() != RuntimeEnvironment.getApplication());
		LAUNCHED.add(controller);
		return controller.setup().get();
	}

	/** The intent as a device delivers it: parceled, so its extras are copies of the sender's. */
	private static Intent delivered(final Intent intent) {
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(AppDriver.class.getClassLoader());
		return copy;
	}

	/** Pauses, stops and destroys the launched activities that finished, as a device does. */
	private static void endFinished() {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(LAUNCHED)) {
			if (controller.get().isFinishing()) {
				LAUNCHED.remove(controller);
				controller.pause().stop().destroy();
			}
		}
	}

	/** Launches the activity that the app started last (past the TopLevelActivity trampoline). */
	public static Activity follow() {
		Intent intent = null;
		for (Intent next : started()) {
			if (!next.getComponent().getClassName().equals(TopLevelActivity.class.getName())) {
				intent = next;
			}
		}
		STARTED.clear();
		if (intent == null) {
			return null;
		}
		try {
			return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), delivered(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds or the time is out; returns the condition. */
	public static boolean waitFor(final BooleanSupplier condition, final long timeoutMs) {
		final long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			endFinished();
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
		waitFor(() -> !started().isEmpty(), timeoutMs);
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
