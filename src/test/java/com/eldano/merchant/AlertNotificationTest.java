package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The alarm of AlertsManager starts AlertsNotificationService, which counts
 * the new alerts into one notification; its tap opens the alert list.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertNotificationTest {

	@Test
	public void alarmNotifiesNewAlertsAndTapOpensTheList() throws Exception {
		AppDriver.signIn();
		AlertListTest.requestAppointment("2030-01-10 10:00:00", "Notified", "");
		alarm(1);
		final Notification notification = notifications().getAllNotifications().get(0);

		AppDriver.launch(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		final Activity list = AppDriver.waitForNext(20000);
		assertEquals(AlertListActivity.class, list.getClass());
		assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(list).contains("Bob Notified"), 20000));
		// Once the alert is read, the next alarm clears the notification.
		AppDriver.tapText(list, "Bob Notified");
		AppDriver.follow();
		alarm(0);
	}

	@Test
	public void afterAnAlertActionTheNotificationAndMenuCounterStillCount() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		AlertListTest.requestAppointment("2030-01-10 10:00:00", "First", "");
		AlertListTest.requestAppointment("2030-01-11 10:00:00", "Second", "");
		alarm(2);
		final Activity alert = AlertActionTest.open(calendar, "Bob First");
		alert.findViewById(R.id.btn_alert_later).performClick();
		assertTrue(AppDriver.waitFor(alert::isFinishing, 20000));
		// At once, the notification counts the new alert left and the menu the alerts listed.
		assertTrue(notified(1));
		assertEquals("2", ((TextView) calendar.findViewById(R.id.item_alert_counter)).getText().toString());

		AlertListTest.requestAppointment("2030-01-12 10:00:00", "Third", "");
		alarm(2);
		assertEquals("3", ((TextView) calendar.findViewById(R.id.item_alert_counter)).getText().toString());
	}

	/**
	 * Runs the alert alarm's service once and waits for the notification to tell the given number
	 * of new alerts, or to be gone for none.
	 */
	private static void alarm(final int count) {
		final Intent service = shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(AlertsNotificationService.class, service).create().startCommand(0, 1);
		assertTrue(AppDriver.waitFor(() -> notified(count), 20000));
	}

	/** Whether the notification tells the given number of new alerts, or is gone for none. */
	private static boolean notified(final int count) {
		final String text = RuntimeEnvironment.getApplication().getString(R.string.alert_notification_content, count);
		return count == 0 ? notifications().size() == 0 : notifications().size() == 1
				&& text.equals(shadowOf(notifications().getAllNotifications().get(0)).getContentText().toString());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}
}
