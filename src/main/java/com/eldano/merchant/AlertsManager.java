/*
 * Keeps one status-bar notification in step with the number of New alerts while a session is
 * active. Sign-in, or an already active session at construction, registers this object with the
 * alert provider and sets a repeating inexact wake-up alarm that starts AlertsNotificationService.
 * Sign-out and session expiry undo both and remove the notification. Each list delivered to
 * onAlertListChanged is checked against a persisted timestamp, so sound and vibration are allowed
 * only when some New alert reminds later than any seen before. The notification is rebuilt each
 * time from one builder made in initialize.
 */
package com.eldano.merchant;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.eldano.backend.EldanoAPIError;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AlertProviderEvents;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.Profile;

import java.util.ArrayList;
import java.util.Date;

public class AlertsManager implements SessionEvents.SignInListener, SessionEvents.SignOutListener, AlertProviderEvents.DataListener 
{
	/**
	 * Id shared by notify and every cancel, so each update replaces the single alert notification
	 * rather than adding another.
	 */
	private static final int ALERT_UID = 16817681;

	private NotificationManager notificationManager;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent = null;
	private NotificationCompat.Builder notificationBuilder = null;
	
	private EldanoApp eldanoApp;
	private AlertProvider alertProvider;
	private AlertPersistence alertPersistance;

	public AlertsManager(EldanoApp app) 
	{
		if (app == null) 
		{
			throw new IllegalArgumentException("The EldanoApp provided cannot be null.");
		}
        eldanoApp = app;
        alertPersistance = eldanoApp.getAlertPersistence();
		
		alertProvider = eldanoApp.getDataProvider().getAlert();

		// Runs last because startAlertMonitor, reachable from initialize, uses alertProvider and
		// alertPersistance.
		initialize();
	}

	protected void initialize() 
	{
    	Context ctx = eldanoApp.getApplicationContext();
		alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tapping the notification opens the app on the alerts menu
		Intent notificationItent = new Intent(ctx, SplashActivity.class);
		notificationItent.putExtra("startingMenuState", MenuState.Alerts);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the menu
		// extra always reaches the splash screen.
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(ctx, 0, notificationItent, PendingIntent.FLAG_CANCEL_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(ctx);
		notificationBuilder.setSmallIcon(R.drawable.ic_notification);
		notificationBuilder.setContentIntent(notificationPendingIntent);
    	
		Session s = eldanoApp.getSession();
		// An already active session sends no sign-in event, so monitoring must start here.
		if (s.isActive()) 
		{
			startAlertMonitor();
		}
		eldanoApp.getSession().registerSignInEventListener(this);
		eldanoApp.getSession().registerSignOutEventListener(this);
	}
	
	@Override
	public void onAlertListChanged(ArrayList<Alert> alertList) 
	{
		int newAlertCount = 0;
		boolean newAlerts = false;
		// Starts from the newest remind date already notified; only later dates count as new
		// content.
		Date lastNewAlertTime = new Date(alertPersistance.getTimeStamp());
		
		for (Alert alert: alertList)
		{
			if (alert.status == AlertStatus.New)
			{
				newAlertCount += 1;
				// Example: stored time 10:00 and New alerts reminding at 09:30 and 10:15 give
				// count 2, timestamp 10:15 and newAlerts true; the same list again gives count 2
				// and false, so the notification updates silently.
				if (alert.remindDate.after(lastNewAlertTime))
				{
					lastNewAlertTime = alert.remindDate;
					newAlerts = true;
				}
			}
		}

		// We keep track of a timestamp based on the newest alert.  We only notify the user if there are alerts that are newer than the last timestamp
		alertPersistance.setTimeStamp(lastNewAlertTime.getTime());
		
		updateSystemNotifications(newAlertCount, newAlerts);
	}
	
	protected void updateSystemNotifications(int newAlertCount, boolean hasNewContent)
	{
		// With no New alerts the notification is removed instead of showing a zero count.
		if (newAlertCount == 0)
		{
			notificationManager.cancel(ALERT_UID);
		}
		else
		{
			notificationBuilder.setContentTitle(eldanoApp.getResources().getString(R.string.alert_notification_title));
			notificationBuilder.setContentText(eldanoApp.getResources().getString(R.string.alert_notification_content, newAlertCount));
			notificationBuilder.setNumber(newAlertCount);

			if (hasNewContent && alertPersistance.getUseSound())
			{
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notificationBuilder.setSound(alarmSound);
			}
			else
			{
				// The builder is reused, so sound must be cleared explicitly or an earlier sound
				// would play on a silent update.
				notificationBuilder.setSound(null);
			}
			
			if (hasNewContent && alertPersistance.getUseVibration())
			{
				// Android reads this as an initial delay followed by alternating vibrate and pause
				// lengths in milliseconds.
				notificationBuilder.setVibrate(new long [] {100, 350, 200, 250});
			}
			else
			{
				// An empty pattern clears any pattern left on the reused builder.
				notificationBuilder.setVibrate(new long[] {});
			}
 
			notificationManager.notify(ALERT_UID, notificationBuilder.getNotification());
		}
	}
	
	private void startAlertMonitor()
	{
		alertProvider.registerAlertListener(this);

		Context ctx = eldanoApp.getApplicationContext();
		// Request code 0 and the same service Intent match an earlier alarm's pending intent, so
		// the cancel below also removes one set by another instance.
		pendingIntent = PendingIntent.getService(ctx ,0, new Intent(ctx, AlertsNotificationService.class), 0);
		alarmManager.cancel(pendingIntent);  // As a safety precaution, be sure to cancel any other running instances
		// A start time of 0 is already past, so the first run is due at once; the stored interval
		// is read by AlarmManager as milliseconds.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, alertPersistance.getInterval(), pendingIntent);
	}
	
	protected void stopAlertMonitor()
	{
		alertProvider.unregisterAlertListener(this);
		if (pendingIntent != null)
		{
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}
		notificationManager.cancel(ALERT_UID);
	}

	
	/* 
	 * ===================================
	 * Event Listeners
	 * =================================== */

	@Override
	public void onSignInError(EldanoAPIError error, Session.RefusedReason reason) { /* Do nothing */ }

	@Override
	public void onSignInSelectProfile(ArrayList<Profile> availProfiles) { /* Do nothing */ }

	@Override
	public void onSignInSuccessful(Profile p) 
	{
		startAlertMonitor();
	}

	@Override
	public void onSignOutSuccessful() 
	{ 
		stopAlertMonitor();
	}

	@Override
	public void onSessionExpired() 
	{
		stopAlertMonitor();		
	}

	/**
	 * Restarting re-reads the interval from alertPersistance for the new alarm.
	 */
	public void onAlertSettingsChanged() 
	{
		stopAlertMonitor();
		startAlertMonitor();
	}
}
