/*
 * Builds, at construction, a list of every time zone ID the runtime knows, with long and short
 * names and formatted UTC offsets for standard and daylight time.
 */
package com.eldano.dal;

import android.os.Handler;

import com.eldano.merchant.EldanoApp;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneProvider extends Handler {

	private final static String TAG = "TimeZoneProvider";	

	/* class internal classes */
	public static class EldanoTimeZone {
		public int id = 0;
		public String name = "";
		public String name_dst = "";
		public String abbreviation = "";
		public String abbreviation_dst = "";
		public String code = "";
		public String code_human = "";
		public String utc_offset = "";
		public String utc_offset_dst = "";
	}

	/* class members */
	EldanoApp eldanoApp;
	/**
	 * Filled once by the constructor; clearCache leaves it as is.
	 */
	public ArrayList<EldanoTimeZone> listTimeZone;

	public TimeZoneProvider(
			EldanoApp eldanoApp) {

		this.eldanoApp = eldanoApp;
		
		listTimeZone = new ArrayList<EldanoTimeZone>();
		loadTimeZoneList();
	}

	public void clearCache() {
		// no need to keep a cache in memory
	}

	/*
	 * PRIVATE METHODS
	 */
	private boolean loadTimeZoneList() {
		String[] ids = TimeZone.getAvailableIDs();
		
		ArrayList<EldanoTimeZone> newTimeZoneList = new ArrayList<EldanoTimeZone>();
		for(int i = 0; i < ids.length; i++) {
			TimeZone current = TimeZone.getTimeZone(ids[i]);
			
			EldanoTimeZone tz = new EldanoTimeZone();
			// The id is the position in TimeZone.getAvailableIDs, not a stable zone identifier.
			tz.id = i;
			tz.name = current.getDisplayName(false,TimeZone.LONG);
			tz.name_dst = current.getDisplayName(true,TimeZone.LONG);
			tz.abbreviation = current.getDisplayName(false,TimeZone.SHORT);
			tz.abbreviation_dst = current.getDisplayName(true,TimeZone.SHORT);
			tz.code = current.getID();

			// Hours truncate toward zero and minutes take the absolute remainder: a raw offset of
			// -12600000 ms gives hours -3 and minutes |-210 - (-180)| = 30, so "-3:30"; 19800000
			// ms gives "+5:30", and zero gives "0:00".
			long hours = TimeUnit.MILLISECONDS.toHours(current.getRawOffset());
			long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(current.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours));
			if(hours>0) {
				tz.utc_offset = String.format("+%d:%02d", hours, minutes);
			} else {
				tz.utc_offset = String.format("%d:%02d", hours, minutes);
			}

			tz.code_human = String.format("(GMT %s) %s (%s)", tz.utc_offset, tz.name, tz.code);

			// Same formatting for the raw offset plus DST savings, e.g. a raw -5 h with 1 h of
			// savings gives "-4:00".
			hours = TimeUnit.MILLISECONDS.toHours(current.getRawOffset()+current.getDSTSavings());
			minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(current.getRawOffset()+current.getDSTSavings()) - TimeUnit.HOURS.toMinutes(hours));
			if(hours>0) {
				tz.utc_offset_dst = String.format("+%d:%02d", hours, minutes);
			} else {
				tz.utc_offset_dst = String.format("%d:%02d", hours, minutes);
			}
			
			newTimeZoneList.add(tz);
		}

		listTimeZone.clear();
		listTimeZone.addAll(newTimeZoneList);
		
		return true;
	}
}
