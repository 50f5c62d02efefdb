/*
 * Downloads the list of segments from the backend's getSystem.php and keeps it in the public
 * listSegment cache. getSegmentList starts the request and stores the caller's listener as the
 * request tag. handleMessage parses the reply through loadSegmentList and then reports success or
 * failure to that listener.
 */
package com.eldano.dal;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldano.backend.PHPRequest;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.Session;
import com.eldano.model.Segment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.ex.JSONArrayEx;
import org.json.ex.JSONObjectEx;

public class SegmentProvider extends Handler {

	private static final String TAG = "SegmentProvider";	

	/* request codes */
	private static final int REQUEST_SEGMENT_LIST = 1;

	/* class members */
	EldanoApp eldanoApp;
	private PHPRequest requestSegmentList;
	/**
	 * Replaced as a whole only after a successful parse, so a failed download leaves the previous
	 * contents.
	 */
	public ArrayList<Segment> listSegment;

	public SegmentProvider(EldanoApp eldanoApp) {
		this.eldanoApp = eldanoApp;
		listSegment = new ArrayList<Segment>();
	}

	public void clearCache() {
		if (listSegment != null) {
			listSegment.clear();
		}
	}

	public void getSegmentList(boolean forceDownload, SegmentProviderEvents.DataListener listener) {

		Context appContext = eldanoApp.getApplicationContext();
		Session session = eldanoApp.getSession();

		// Without forceDownload nothing is fetched and the listener is told success at once, even
		// if the cache is empty.
		if (forceDownload) {
			if (requestSegmentList == null) {
				requestSegmentList = new PHPRequest(appContext, session, this,
						REQUEST_SEGMENT_LIST, "getSystem.php");
			}

			requestSegmentList.addParams("what", "segments");
			// The tag is read when the reply arrives, so with the reused request the listener from
			// the most recent call is the one notified.
			requestSegmentList.setTag(listener);
			requestSegmentList.execute();
		} else {
			if (listener != null) {
				listener.onSegmentListRetrieved(true);
			}
		}
	}

	private boolean loadSegmentList() {

		JSONArrayEx jsonSegment;
		try {
			String response = requestSegmentList.getResponse();
			JSONObjectEx jobjSegment = new JSONObjectEx(response);
			// A missing or malformed segments array fails the whole load and leaves the cache
			// unchanged.
			jsonSegment = jobjSegment.getJSONArray("segments");
		} catch (JSONException e) {
			Log.e(TAG, "An error occured while loading the segments list.");
			return false;
		}

		ArrayList<Segment> newSegmentList = new ArrayList<Segment>();
		for (int i = 0; i < jsonSegment.length(); i++) {
			try {
				// A single entry that fails to parse is skipped; the rest of the list still loads.
				newSegmentList.add(new Segment(jsonSegment.getJSONObject(i)));
			} catch (JSONException e) {
				Log.w(TAG, "Parsing error while loading one of the time zone, skipping it.");
			}
		}
		// clear the old values
		listSegment.clear();

		// add all the new values
		listSegment.addAll(newSegmentList);
		
		return true;
	}

	@Override
	public void handleMessage(Message msg) {

		Log.d(TAG, String.format("handleMessage(): msg = %s", msg));

		switch (msg.what) {

		case REQUEST_SEGMENT_LIST: {
			SegmentProviderEvents.DataListener listener = (SegmentProviderEvents.DataListener) requestSegmentList.getTag();

			boolean success = requestSegmentList.hasSucceeded();

			if (success) {
				success = loadSegmentList();
			} else {
				Log.e(TAG, "The alert list couldn't be retrieved. Error code = "
						+ requestSegmentList.getJSONResult());
			}

			if (listener != null) {
				listener.onSegmentListRetrieved(success);
			}

			break;
		}
		}
	}
}
