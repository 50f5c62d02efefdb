package com.eldano.model;

import com.eldano.utils.FormatUtils;
import com.eldano.utils.ObjectUtils;

import org.json.JSONException;
import org.json.ex.JSONObjectEx;

/**
 * Representation of an appointment.
 */
public class Appointment extends TimeBlock
{
	// Properties.
	public int serviceId;
	public int clientId;
	public AppointmentStatus appointmentStatus;
	public String staffFirstName;
	public String staffLastName;				   
	public String staffPosition;				   
	public String serviceName;
	public LocationType serviceLocation;
	public String clientFirstName;
	public String clientLastName;
	public String clientRequest;
	public String clientPhone;
	public String clientMobile;
	public String clientEmail;
	public String clientAddress;
	public String clientCity;
	public String clientState;
	public String clientZipCode;
	public String clientCountry;
	public boolean reminderBySms;
	public boolean reminderByEmail;
	public int duration;						 	
	public int durationTotal;			
	public float price;

	
	/**
	 * Initializes a new instance of the Appointment class.
	 */
	public Appointment()
	{
		// The -1 ids mark an appointment that has not been saved; isEditable always allows editing
		// while either id is still -1.
		this.calendarId = -1;
		this.serviceId = -1;
		this.clientId = -1;
		this.appointmentStatus = AppointmentStatus.Requested;
		this.staffFirstName = "";
		this.staffLastName = "";	   
		this.staffPosition = "";	   
		this.serviceName = "";
		this.serviceLocation = LocationType.Business;
		this.clientFirstName = "";
		this.clientLastName = "";
		this.clientRequest = "";
		this.clientPhone = "";
		this.clientMobile = "";
		this.clientEmail = "";
		this.clientAddress = "";
		this.clientCity = "";
		this.clientState = "";
		this.clientZipCode = "";
		this.clientCountry = "";
		this.reminderBySms = true;
		this.reminderByEmail = true;
		this.duration = 0;
		this.durationTotal = 0;
		this.price = 0f;
	}
	
	
	/**
	 * Initializes a new instance of the Appointment class.
	 * 
	 * @param json
	 * 			A JSONObject instance containing JSON formatted elements pertaining to an appointment.
	 * 		   	This object must have the following structure: 
	 * 		   	{
	 * 				appt_id: "Int",
	 * 				merchant_id: "Int",
	 * 				calendar_id: "Int",
	 * 				service_id: "Int",
	 * 				staff_id: "Int",
	 * 				client_id: "Int",
	 * 				appt_status: "Int",
	 * 				staff_firstname: "String",
	 * 				staff_lastname: "String",   
	 * 				position: "String",   
	 * 				service_name: "String",
	 * 				location: "String",
	 * 				client_firstname: "String",
	 * 				client_lastname: "String",
	 * 				cust_request: "String",
	 * 				client_phone: "String",
	 * 				client_mobile: "String",
	 * 				client_email: "String",
	 * 				address: "String",
	 * 				city: "String",
	 * 				prov_state_code: "String",
	 * 				pczip: "String",
	 * 				country_code: "String",
	 * 				client_reminder_sms: "String",
	 * 				client_reminder_email: "String",
	 * 				start: "String",
	 * 				stop: "String",
	 * 				duration: "Int",
	 * 				tot_duration: "Int",
	 * 				price: "Float",
	 * 				lastupdate: "String",
	 * 		   	}  			
	 * @throws JSONException
	 * 			if the JSON object is invalid.
	 */
	public Appointment(JSONObjectEx json) throws JSONException
	{
		// Fields inherited from TimeBlock are filled by the base constructor before anything here
		// runs; appointmentId is then always taken from "appt_id".
		super(json);
		
		this.appointmentId = json.getInt("appt_id");
		
		this.serviceId = json.getInt("service_id");
		this.clientId = json.getInt("client_id");
		int status = json.getInt("appt_status");
		// fromInteger throws IllegalArgumentException for codes outside -1..17 and returns null
		// for the unused codes 2, 3 and 16, so this field can end up null.
		this.appointmentStatus = AppointmentStatus.fromInteger(status);
		this.staffFirstName = json.getString("staff_firstname");
		this.staffLastName = json.getString("staff_lastname");	   
		this.staffPosition = json.getString("position");	   
		this.serviceName = json.getString("service_name");
		String location = json.optString("location");
		this.serviceLocation = LocationType.fromString(location);
		
		this.clientFirstName = json.getString("client_firstname");
		this.clientLastName = json.getString("client_lastname");
		this.clientRequest = json.getString("cust_request");
		this.clientPhone = json.getString("client_phone");
		// Both phone numbers are converted out of the internal format as they are read, so the
		// stored values are not the raw JSON text.
		this.clientPhone = FormatUtils.phoneNumberFromInternalFormat(this.clientPhone);
		this.clientMobile = json.getString("client_mobile");
		this.clientMobile = FormatUtils.phoneNumberFromInternalFormat(this.clientMobile);
		this.clientEmail = json.getString("client_email");

		
		// A JSON null comes back from optString as the text "null", so it is cleared here just
		// like a missing key.
		this.clientAddress = json.optString("address", "");
		if (this.clientAddress.equals("null"))
		{
			this.clientAddress = "";
		}
		
		this.clientCity = json.optString("city", "");
		if (this.clientCity.equals("null"))
		{
			this.clientCity = "";
		}

		this.clientState = json.optString("prov_state_code", "");
		if (this.clientState.equals("null"))
		{
			this.clientState = "";
		}

		this.clientZipCode = json.optString("pczip", "");
		if (this.clientZipCode.equals("null"))
		{
			this.clientZipCode = "";
		}

		this.clientCountry = json.optString("country_code", "");
		if (this.clientCountry.equals("null"))
		{
			this.clientCountry = "";
		}

		this.duration = json.getInt("duration");
		this.durationTotal = json.getInt("tot_duration");
		// Non-numeric text, including the text "null", throws JSONException; a number such as
		// 12.5 arrives as "12.5" and parses back to 12.5f.
		String price = json.optString("price", "0.0");
		try {
			this.price = Float.valueOf(price);
		} catch (NumberFormatException e) {
			throw new JSONException("Some data got corrupted somewhere; The appointment price is not a number.");
		}
		
		String boolValue = json.getString("client_reminder_sms");
		// Only the exact strings "1" and "true" turn a reminder on; "0", "false", "TRUE" or any
		// other text turns it off.
		this.reminderBySms = (boolValue.equals("1") || boolValue.equals("true"));
		boolValue = json.getString("client_reminder_email");
		this.reminderByEmail = (boolValue.equals("1") || boolValue.equals("true"));
	}

	
	@Override
	public Appointment clone()
	{
		// merge copies every field, including appointmentId. References are shared, not
		// deep-copied.
		Appointment appointment = new Appointment();
		appointment.appointmentId = this.appointmentId;
		appointment.merge(this);
		
		return appointment;
	}
	

	/**
	 * Tests if the supplied object has the same content as this appointment.
	 * 
	 * @param obj
	 * 			The object to test for content equality.
	 * @return
	 * 			true if the supplied object has the same content, false otherwise.
	 */
	@Override
	public boolean contentIsEqual(Object obj)
	{
		boolean equal = false;
		
		if (obj != null)
		{
			if (obj == this)
			{
				equal = true;
			}
			else if (obj instanceof Appointment)
			{
				Appointment appointment = (Appointment) obj;				
				// Status and location are compared by reference, which is correct for enums. A NaN
				// price never equals anything, not even itself.
				if (super.contentIsEqual(obj) &&
					this.calendarId == appointment.calendarId &&
					this.serviceId == appointment.serviceId &&
					this.clientId == appointment.clientId &&
					this.appointmentStatus == appointment.appointmentStatus &&
					ObjectUtils.objectEquals(this.staffFirstName, appointment.staffFirstName) &&
					ObjectUtils.objectEquals(this.staffLastName, appointment.staffLastName) &&
					ObjectUtils.objectEquals(this.staffPosition, appointment.staffPosition) &&
					ObjectUtils.objectEquals(this.serviceName, appointment.serviceName) &&
					ObjectUtils.objectEquals(this.serviceLocation, appointment.serviceLocation) &&
					ObjectUtils.objectEquals(this.clientFirstName, appointment.clientFirstName) &&
					ObjectUtils.objectEquals(this.clientLastName, appointment.clientLastName) &&
					ObjectUtils.objectEquals(this.clientRequest, appointment.clientRequest) &&
					ObjectUtils.objectEquals(this.clientPhone, appointment.clientPhone) &&
					ObjectUtils.objectEquals(this.clientMobile, appointment.clientMobile) &&
					ObjectUtils.objectEquals(this.clientEmail, appointment.clientEmail) &&
					ObjectUtils.objectEquals(this.clientAddress, appointment.clientAddress) &&
					ObjectUtils.objectEquals(this.clientCity, appointment.clientCity) &&
					ObjectUtils.objectEquals(this.clientState, appointment.clientState) &&
					ObjectUtils.objectEquals(this.clientZipCode, appointment.clientZipCode) &&
					ObjectUtils.objectEquals(this.clientCountry, appointment.clientCountry) &&
					this.reminderBySms == appointment.reminderBySms &&
					this.reminderByEmail == appointment.reminderByEmail &&
					this.duration == appointment.duration &&
					this.durationTotal == appointment.durationTotal &&
					this.price == appointment.price)
				{
					equal = true;
				}
			}
		}
		
		return equal;
	}
	

	/**
	 * Merges the content of the supplied appointment object into the current appointment object.
	 * 
	 * @param appointment
	 * 			The appointment object to merge.
	 */
	public void merge(Appointment appointment)
	{
		// Merging an appointment into itself does nothing. A null argument throws
		// NullPointerException.
		if (this != appointment)
		{
			this.merchantId = appointment.merchantId;
			this.calendarId = appointment.calendarId;
			this.staffId = appointment.staffId;
			this.appointmentId = appointment.appointmentId;
			this.start = appointment.start;
			this.end = appointment.end;
			this.lastUpdate = appointment.lastUpdate;
			this.status = appointment.status;
			this.calendarId = appointment.calendarId;
			this.serviceId = appointment.serviceId;
			this.clientId = appointment.clientId;
			this.appointmentStatus = appointment.appointmentStatus;
			this.staffFirstName = appointment.staffFirstName;
			this.staffLastName = appointment.staffLastName;
			this.staffPosition = appointment.staffPosition;
			this.serviceName = appointment.serviceName;
			this.serviceLocation = appointment.serviceLocation;
			this.clientFirstName = appointment.clientFirstName;
			this.clientLastName = appointment.clientLastName;
			this.clientRequest = appointment.clientRequest;
			this.clientPhone = appointment.clientPhone;
			this.clientMobile = appointment.clientMobile;
			this.clientEmail = appointment.clientEmail;
			this.clientAddress = appointment.clientAddress;
			this.clientCity = appointment.clientCity;
			this.clientState = appointment.clientState;
			this.clientZipCode = appointment.clientZipCode;
			this.clientCountry = appointment.clientCountry;
			this.reminderBySms = appointment.reminderBySms;
			this.reminderByEmail = appointment.reminderByEmail;
			this.duration = appointment.duration;
			this.durationTotal = appointment.durationTotal;
			this.price = appointment.price;
		}
	}
	
	
	/**
	 * Gets the value that indicates whether the appointment can be modified.
	 * 
	 * @return
	 * 			A boolean value indicating whether the appointment can be modified.
	 */
	public boolean isEditable()
	{
		boolean isEditable = true;
		
		// Unsaved appointments are always editable, even if their time has passed. Saved
		// appointments in the past are never editable. Otherwise the status decides.
		if (this.appointmentId == -1 ||
			this.calendarId == -1)
		{
			isEditable = true;
		}
		else if (this.isPast())
		{
			isEditable = false;
		}
		else
		{
			// Switching on a null status throws NullPointerException, so a status read from code
			// 2, 3 or 16 fails here.
			switch (this.appointmentStatus)
			{
			case Requested:
			case ClientPending:
			case Approved:
			case Rescheduled:
			case Conflict:
				isEditable = true;
				break;
			default:
				isEditable = false;
				break;
			}
		}
		
		return isEditable;
	}

	
	/**
	 * Sets the staff content data.
	 * 
	 * @param staff
	 * 			The staff object that contains content data.
	 * 			If no staff object is provided, default values will be applied.
	 */
	public void setStaffContent(Staff staff)
	{
		// A null staff resets the staff id to -1 and clears the names, which is the same state the
		// no-argument constructor gives.
		if (staff == null)
		{
			this.staffId = -1;
			this.staffFirstName = "";
			this.staffLastName = "";
			this.staffPosition = "";
		}
		else
		{
			this.staffId = staff.staffId;
			this.staffFirstName = staff.firstName;
			this.staffLastName = staff.lastName;
			this.staffPosition = staff.position;
		}		
	}
	
	
	/**
	 * Sets the service content data.
	 * 
	 * @param service
	 * 			The service object that contains content data.
	 * 			If no service object is provided, default values will be applied.
	 */
	public void setServiceContent(Service service)
	{
		if (service == null)
		{
			this.serviceId = -1;
			this.serviceName = "";
			this.serviceLocation = LocationType.Business;
			this.duration = 0;
			this.durationTotal = 0;
			this.price = 0;
		}
		else
		{
			this.serviceId = service.serviceId;
			this.serviceName = service.name;
			this.serviceLocation = service.location;
			this.duration = service.duration;
			// Both durations take the service duration, so any separate total that was read from
			// "tot_duration" is overwritten.
			this.durationTotal = service.duration;
			this.price = service.price;
		}
	}
}
