package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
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
		return send(null, script, namesAndValues);
	}

	/** POSTs form fields with a session token, as a signed-in device does, and returns the answer. */
	public static JSONObject postAs(final String token, final String script, final String... namesAndValues) throws Exception {
		return new JSONObject(send(token, script, namesAndValues));
	}

	/**
	 * POSTs form fields in the app's session (its token and merch_id), as another device of the
	 * signed-in business does; checks that the backend accepted them and returns the answer.
	 */
	public static JSONObject postSigned(final String script, final String... namesAndValues) throws Exception {
		final Session session = app().getSession();
		final String[] fields = new String[namesAndValues.length + 2];
		fields[0] = "merch_id";
		fields[1] = String.valueOf(session.getProfile().merchId);
		System.arraycopy(namesAndValues, 0, fields, 2, namesAndValues.length);
		final JSONObject answer = postAs(session.getToken(), script, fields);
		assertEquals(answer.toString(), 0, answer.getInt("result"));
		return answer;
	}

	private static String send(final String token, final String script, final String... namesAndValues) throws Exception {
		startBackend();
		final StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + BackendServer.start().getPort() + "/" + script).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (token != null) {
			connection.setRequestProperty("Eldano-Session-Token", token);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The app under test (its session, data and settings). */
	public static EldanoApp app() {
		return (EldanoApp) RuntimeEnvironment.getApplication();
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
		return signIn(registerBusiness());
	}

	/**
	 * Signs in with the e-mail address and "secret1" from the app's start; returns the calendar that
	 * opens, once its own loads are answered.
	 */
	public static CalendarActivity signIn(final String email) {
		final Activity account = openLogin();
		((EditText) account.findViewById(R.id.login_text_email)).setText(email);
		((EditText) account.findViewById(R.id.login_text_password)).setText("secret1");
		((Button) account.findViewById(R.id.account_login_button_signin)).performClick();
		waitFor(() -> hasStarted(CalendarActivity.class), 20000);
		final CalendarActivity calendar = launchStarted(CalendarActivity.class);
		waitFor(AppDriver::answered, 20000);
		return calendar;
	}

	/** Starts the app without a session and opens the Login view from Welcome. */
	public static AccountActivity openLogin() {
		launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
		final AccountActivity account = (AccountActivity) waitForNext(10000);
		account.findViewById(R.id.welcome_button_signin).performClick();
		return account;
	}

	/** The activities that the app started and that no launch took yet, oldest first. */
	private static final List<Intent> STARTED = new ArrayList<Intent>();

	/** The application whose started activities STARTED holds: each test has its own. */
	private static Application startedBy;

	private static List<Intent> started() {
		if (startedBy != RuntimeEnvironment.getApplication()) {
			STARTED.clear();
			startedBy = RuntimeEnvironment.getApplication();
		}
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			STARTED.add(next);
		}
		return STARTED;
	}

	/** The class name of the activity that the intent starts ("" for another app's). */
	private static String className(final Intent intent) {
		return intent.getComponent() == null ? "" : intent.getComponent().getClassName();
	}

	/** Whether the app started an activity of the given class that was not launched yet. */
	public static boolean hasStarted(final Class<? extends Activity> activityClass) {
		for (Intent intent : started()) {
			if (className(intent).equals(activityClass.getName())) {
				return true;
			}
		}
		return false;
	}

	/** Launches the last started intent of the given activity class and drops the others. */
	public static <T extends Activity> T launchStarted(final Class<T> activityClass) {
		Intent found = null;
		for (Intent intent : started()) {
			if (className(intent).equals(activityClass.getName())) {
				found = intent;
			}
		}
		STARTED.clear();
		return found == null ? null : launch(activityClass, delivered(found));
	}

	/** The activities launched so far, to end those that finish as a device does. */
	private static final List<ActivityController<? extends Activity>> LAUNCHED = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * Creates, starts and resumes an activity with the given intent and shows its first frame (its
	 * layout and action bar menu) before the answers of its background calls, as on a device, whose
	 * network is slower than a frame: until then those answers wait to enter the main looper.
	 */
	public static <T extends Activity> T launch(final Class<T> activityClass, final Intent intent) {
		final ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		LAUNCHED.removeIf(launched -> launched.get().getApplication() != RuntimeEnvironment.getApplication());
		LEFT.removeIf(left -> left.getApplication() != RuntimeEnvironment.getApplication());
		LAUNCHED.add(controller);
		synchronized (Looper.getMainLooper().getQueue()) {
			return controller.setup().get();
		}
	}

	/** The intent as a device delivers it: parceled, so its extras are copies of the sender's (null stays null). */
	public static Intent delivered(final Intent intent) {
		if (intent == null) {
			return null;
		}
		final Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(AppDriver.class.getClassLoader());
		return copy;
	}

	private static ActivityController<? extends Activity> controller(final Activity activity) {
		for (ActivityController<? extends Activity> controller : LAUNCHED) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new IllegalStateException("Not launched: " + activity);
	}

	/** Recreates a launched activity, as a device does when it is turned; gives the new one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreate(final T activity) {
		return (T) controller(activity).recreate().get();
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

	/**
	 * Launches the activity that the app started last (past the TopLevelActivity trampoline and
	 * other apps' activities).
	 */
	public static Activity follow() {
		Intent intent = null;
		for (Intent next : started()) {
			if (!className(next).isEmpty() && !className(next).equals(TopLevelActivity.class.getName())) {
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

	/**
	 * Runs the main looper until the condition holds or the time is out; returns the condition.
	 * The looper's clock goes on as the real time passes, so delayed work runs as on a device.
	 */
	public static boolean waitFor(final BooleanSupplier condition, final long timeoutMs) {
		long ran = System.currentTimeMillis();
		final long end = ran + timeoutMs;
		while (true) {
			final long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
			ran = now;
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

	/**
	 * Launches the activity that the app started last and waits until its background calls are
	 * answered and it shows no loading message.
	 */
	public static Activity followLoaded() {
		final Activity activity = follow();
		waitFor(() -> answered() && !screenText(activity).contains(activity.getString(R.string.common_loading)), 10000);
		return activity;
	}

	/** Whether the app's background calls (its AsyncTasks) are answered and the main looper has nothing due. */
	public static boolean answered() {
		return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** Runs the main looper's due work once (and ends the activities that finished). */
	public static void idle() {
		waitFor(() -> true, 0);
	}

	/** Runs the main looper until the app starts another activity, then launches that one. */
	public static Activity waitForNext(final long timeoutMs) {
		waitFor(() -> !started().isEmpty(), timeoutMs);
		return follow();
	}

	/** The activities that went to the background for an activity started for a result. */
	private static final Set<Activity> LEFT = new HashSet<Activity>();

	/**
	 * Takes the request of the activity that the caller started for a result; the caller goes to
	 * the background (paused and stopped), as on a device.
	 */
	public static ShadowActivity.IntentForResult leave(final Activity caller) {
		final ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		controller(caller).pause().stop();
		LEFT.add(caller);
		return request;
	}

	/** Launches the activity of a request started for a result. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T enter(final ShadowActivity.IntentForResult request) throws Exception {
		return (T) launchStarted(Class.forName(className(request.intent)).asSubclass(Activity.class));
	}

	/**
	 * Hands a result back to the caller as a device does (its data through a Parcel); a caller
	 * that went to the background comes back to the foreground.
	 */
	public static void reply(final Activity caller, final ShadowActivity.IntentForResult request, final int code, final Intent data) {
		shadowOf(caller).receiveResult(request.intent, code, delivered(data));
		if (LEFT.remove(caller)) {
			controller(caller).restart().resume();
		}
		idle();
	}

	/** Hands the result of a finished activity back to the activity that started it. */
	public static void reply(final Activity caller, final ShadowActivity.IntentForResult request, final Activity finished) {
		reply(caller, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The item of the options menu that the host built for the activity (ActionBarSherlock's). */
	public static MenuItem menuItem(final Activity activity, final int id) {
		idle();
		final Object sherlock = ReflectionHelpers.callInstanceMethod(activity, "getSherlock");
		return ((MenuWrapper) ReflectionHelpers.getField(sherlock, "mMenu")).unwrap().findItem(id);
	}

	/** Taps an item of the activity's options menu, which must be shown. */
	public static void tapMenu(final Activity activity, final int id) {
		final MenuItem item = menuItem(activity, id);
		assertTrue("menu item shown", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Taps the home (up) button of the action bar. */
	public static void home(final Activity activity) {
		((View) activity.getWindow().getDecorView().findViewById(android.R.id.home).getParent().getParent()).performClick();
		idle();
	}

	/**
	 * Taps the done mark of the open action mode, which closes it (and saves), as soon as it shows;
	 * then lets a moment pass, as a person does (a refused save opens the mode again after 100 ms).
	 */
	public static void done(final Activity activity) {
		final int id = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		final View root = activity.getWindow().getDecorView();
		assertTrue("action mode open", waitFor(() -> root.findViewById(id) != null && root.findViewById(id).isShown(), 2000));
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		idle();
	}

	/** Types the text into an EditText of the activity. */
	public static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
		idle();
	}

	/** The text of a TextView of the activity (the ids lead through nested views). */
	public static String text(final Activity activity, final int... ids) {
		View view = activity.findViewById(ids[0]);
		for (int i = 1; i < ids.length; i++) {
			view = view.findViewById(ids[i]);
		}
		return ((TextView) view).getText().toString();
	}

	/** The first shown TextView under the view whose text is the given one, or null. */
	public static View find(final View view, final String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Waits until the activity's background calls are answered and it shows the text, then taps it
	 * (or the nearest view around it that answers taps).
	 */
	public static void tapText(final Activity activity, final String text) {
		final View root = activity.getWindow().getDecorView();
		assertTrue("shows " + text, waitFor(() -> answered() && find(root, text) != null, 20000));
		View view = find(root, text);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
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
