/*
 * Maps positions of the service-duration spinner to a fixed table of durations, running from 5 to
 * 60 in steps of 5 and then to 480 in steps of 15; table indexes are taken to match the
 * spinner_service_duration entries.
 */
package com.eldano.ui;

import android.content.Context;
import android.util.Log;

import com.eldano.merchant.R;

public class ServiceDurationSpinnerAdapter extends SpinnerStringAdapter {
	private static final int[] AVAILABLE_DURATION = new int[] { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210, 225, 240, 255, 270, 285, 300,
		315, 330, 345, 360, 375, 390, 405, 420, 435, 450, 465, 480 };

	public ServiceDurationSpinnerAdapter(Context context) {
		super(context, R.array.spinner_service_duration);
	}
	

	public int getDurationAt(int position) {
		if ((position < 0) || (position >= AVAILABLE_DURATION.length)) {
			Log.e("ServiceDurationSpinner", String.format("Unexpected duration position selected (%d), using default", position));
			// An out-of-range position falls back to index 2, which is 15.
			position = 2; // Default
		}
		
		return AVAILABLE_DURATION[position];
	}
	
	/**
	 * Rounds up to the first entry not below the duration: 62 gives index 12 (75); anything above
	 * 480 gets the last index, 39.
	 */
	public int getPositionForDuration(int duration) {
		for (int i = 0 ; i < AVAILABLE_DURATION.length ; i++) {
			if (duration <= AVAILABLE_DURATION[i]) {
				return i;
			}
		}
		
		Log.e("ServiceDurationSpinner", String.format("Service durationt too high (%d), using max", duration));
		return AVAILABLE_DURATION.length - 1;
	}
}
