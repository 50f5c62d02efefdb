package com.eldano.merchant.business;

import com.eldano.dal.TimeZoneProvider;

/** 
 * A series of events handlers we will be using as a result of all the possible
 * interactions enabled by the current interface.
 */
public class TimeZoneListEvents {
	/***********************************************************************
	 * Contract interface through which the adapter notifies its parent
	 * Fragment. In this case we only handle a click on a time zone.
	 ***********************************************************************/
	public interface FragmentListener {
		/**
		 * Notifies the implementer that the user clicked on a time zone.
		 * 
		 * @param tz The time zone that was clicked.
		 */
		void onTimeZoneClicked(TimeZoneProvider.EldanoTimeZone tz);
	}

}
