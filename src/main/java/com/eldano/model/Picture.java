package com.eldano.model;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fields have package access, so only classes in com.eldano.model can use them.
 */
public class Picture {
	int pictureId;
	String name;
	String description;
	String imageURL;
	boolean isOnline;

	public static Picture[] loadList(JSONArray jsonArray) throws JSONException {
		throw new UnsupportedOperationException("Not implemented yet");
	}

}
