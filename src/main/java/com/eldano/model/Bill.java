package com.eldano.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Representation of a bill.
 */
public class Bill implements Parcelable 
{
	/**
	 * Parcel reads and writes these fields in this declaration order, and readFromParcel must use
	 * exactly the same order.
	 */
	public int billId;
	public int packId;
	public int merchantId;
	public Date dstart; 
	public Date dend; 
	public String name;
	public String summary;
	public String details;
	public Date dinvoice;
	public int terms;
	public int status;
	public double balance;
	public double total;
	public double tax1;
	public double tax2;
	
	
	/**
	 * Initializes a new instance of the Bill class from a parcel.
	 * 
	 * @param in
	 * 			The parcel from which the bill is initialized.
	 */
	public Bill(Parcel in)
	{
		// The no-argument constructor sets nothing, so every field comes from the parcel.
		this();
		this.readFromParcel(in);
	}


	/**
	 * Initializes a new instance of the Bill class.
	 * 
	 * @param json
	 * 			A JSONObject instance containing JSON formatted elements pertaining to a bill.
	 * 		   	This object must have the following structure: 
	 * 		   	{
	 * 				bill_id: "Int",
	 * 				pack_id: "Int",
	 * 				merchant_id: "Int",
	 * 				dstart: "String",
	 * 				dend: "String",
	 * 				name: "String",
	 * 				summary: "String",
	 * 				details: "String",
	 * 				dinvoice: "String",
	 * 				terms: "Int",
	 * 				status: "Int",
	 * 				balance: "Double",
	 * 				total: "Double",
	 * 				tax1: "Double",
	 * 				tax2: "Double"
	 * 		   	}  			
	 * @throws JSONException
	 * 			if the JSON object is invalid.
	 */
	public Bill(JSONObjectEx json) throws JSONException
	{
		// A null object is reported as a JSONException, so callers handle it the same way as
		// malformed content.
		if (json == null)
		{
			throw new JSONException("Can't provide an invalid JSON object as a bill.");
		}
		
		this.billId = json.getInt("bill_id");
		this.packId = json.getInt("pack_id");
		this.merchantId = json.getInt("merchant_id");
		this.dstart = json.getDate("dstart");
		this.dend = json.getDate("dend");
		this.name = json.getString("name");
		this.summary = json.getString("summary");
		this.details = json.getString("details");
		this.dinvoice = json.getDate("dinvoice");
		this.terms = json.getInt("terms");
		this.status = json.getInt("status");
		this.balance = json.getDouble("balance");
		this.total = json.getDouble("total");
		this.tax1 = json.getDouble("tax1");
		this.tax2 = json.getDouble("tax2");
	}
	
	
	/**
	 * Initializes a new instance of the Bill class. 
	 */
	public Bill()
	{
	}
	
	
	@Override
	public int describeContents() 
	{
		// A bill holds no file descriptors, so it sets no content flags.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order must match readFromParcel field for field. If one side changes alone,
		// every later field is misread.
		dest.writeInt(this.billId);
		dest.writeInt(this.packId);
		dest.writeInt(this.merchantId);
		// Dates are written as epoch milliseconds. A null dstart, dend or dinvoice, as on a Bill
		// made with the no-argument constructor, throws NullPointerException here.
		dest.writeLong(this.dstart.getTime());
		dest.writeLong(this.dend.getTime());
		dest.writeString(this.name);
		dest.writeString(this.summary);
		dest.writeString(this.details);
		dest.writeLong(this.dinvoice.getTime());
		dest.writeInt(this.terms);
		dest.writeInt(this.status);
		dest.writeDouble(this.balance);
		dest.writeDouble(this.total);
		dest.writeDouble(this.tax1);
		dest.writeDouble(this.tax2);
	}
	
	
	/**
	 * Reads the data of a bill from a parcel.
	 * 
	 * @param in
	 * 			The parcel from which to read the bill.
	 */
	private void readFromParcel(Parcel in)
	{
		this.billId = in.readInt();
		this.packId = in.readInt();
		this.merchantId = in.readInt();
		// Each date is rebuilt from its millisecond value as a new Date with the same instant.
		this.dstart = new Date(in.readLong());
		this.dend = new Date(in.readLong());
		this.name = in.readString();
		this.summary = in.readString();
		this.details = in.readString();
		this.dinvoice = new Date(in.readLong());
		this.terms = in.readInt();
		this.status = in.readInt();
		this.balance = in.readDouble();
		this.total = in.readDouble();
		this.tax1 = in.readDouble();
		this.tax2 = in.readDouble();
	}
	
	
	/**
	 * Android rebuilds bills through this static CREATOR field, which delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		@Override
		public Bill createFromParcel(Parcel in) 
		{
			return new Bill(in);
		}
	
		@Override
		public Bill[] newArray(int size) 
		{
			return new Bill[size];
		}
	};
	
}
