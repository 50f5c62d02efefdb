package com.eldano.merchant;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.eldano.dal.AlertProviderEvents;

public class AlertsNotificationService extends Service implements AlertProviderEvents.AlertListListener
{
	private EldanoApp eldanoApp;
	/**
	 * Counts refreshes that were started but have not reported back yet. The service stops only
	 * once this reaches zero.
	 */
	protected int intentCounter;
	
	@Override
	public void onCreate()
	{
		eldanoApp = (EldanoApp) getApplication();
		intentCounter = 0;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{      
		return null;
	}     

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if (eldanoApp.getSession().isActive())
		{
			intentCounter += 1;
			eldanoApp.getDataProvider().getAlert().getAlertList(true, this); // Always refresh the list so we can be sure that old alerts that are actioned meanwhile are updated
		}
		else if (intentCounter == 0)
		{
			// If we're not active, and this isn't a last update signal, we can stop the service
			stopSelf();
		}
		// Not restarted if the system kills it; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() 
	{

	}

	@Override
	public void onAlertListUpdated(boolean success) 
	{
		intentCounter -= 1;
		// Stops once every pending refresh has reported, whether or not it succeeded.
		if (intentCounter <= 0)
		{
			stopSelf();
		}
	}
}
