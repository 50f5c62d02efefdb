/*
 * A named segment with a description and an optional category. It can be built empty or from a
 * JSONObjectEx, and it can be written to a Parcel.
 */
package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

public class Segment implements Parcelable {

	public int id;
	public String name;
	public String description;
    public int categoryId;  // the segment subtype
    public String categoryName;
	
	public Segment() {
		id = 0;
		name = "";
		description = "";
        categoryId = 0;
        categoryName = "";
	}

	public Segment(JSONObjectEx jsonObject) throws JSONException {
		if(jsonObject == null) throw new JSONException("Can't provide an invalid JSON object as a segment.");
		
		id = jsonObject.getInt("seg_id");
		name = jsonObject.getString("name");
		description = jsonObject.getString("descrip");
        // -1 is the fallback given to optInt and marks a segment with no category. The empty
        // constructor uses 0 instead, so an empty segment does count as having a category.
        categoryId = jsonObject.optInt("category_id", -1);
        categoryName = jsonObject.optString("category_name", "");
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	// Parcelable interface implementation
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * The category id and name are written only when categoryId is not -1. A parcel therefore
     * holds three values for a segment without a category and five for one with a category.
     */
    @Override
	public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.id);
			dest.writeString(this.name);
			dest.writeString(this.description);
			// subtype category
			if(categoryId != -1) {
				dest.writeInt(categoryId);
				dest.writeString(categoryName);
			}
		}
}
