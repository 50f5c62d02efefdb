package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.LocationType;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Shows one inflated row per appointment inside agendaLayout and acts as the click and long-click
 * listener for every row, reading each row's appointment back from its view tag.
 */
public class AgendaView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener
{
	private static final String TAG = "AgendaView";
	
	private SimpleDateFormat timeFormat, dateFormat;
	private LinearLayout agendaLayout;
	private LinearLayout entryHeader;
	private LinearLayout entryLayout;
	private RelativeLayout statusLayout;
	private TextView txtFrom, txtTo, txtDuration, txtClient, txtService, txtDate;
	
	private Drawable bmpDefault, bmpRequested, bmpApproved, bmpOngoing, bmpClosed, bmpNoshow, bmpCancelled, bmpConflict;
	
	private CalendarEvents.ViewListener listenerAgenda;
	
	public AgendaView(Context context)
	{
		super(context);
		createLayout(context);
	}
	public AgendaView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		createLayout(context);
	}
	public AgendaView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	/**
	 * Creates the basic layout for this custom view object.
	 * @param context The current app context.
	 */
	private void createLayout(Context context)
	{
		// allow this layout to draw itself
		setWillNotDraw(false);
		
		bmpDefault = getResources().getDrawable(R.drawable.calendar_event_state_available);
		bmpRequested = getResources().getDrawable(R.drawable.calendar_event_state_requested);
		bmpApproved = getResources().getDrawable(R.drawable.calendar_event_state_approved);
		bmpOngoing = getResources().getDrawable(R.drawable.calendar_event_state_ongoing);
		bmpClosed = getResources().getDrawable(R.drawable.calendar_event_state_closed);
		bmpNoshow = getResources().getDrawable(R.drawable.calendar_event_state_noshow);
		bmpCancelled = getResources().getDrawable(R.drawable.calendar_event_state_cancelled);
		bmpConflict = getResources().getDrawable(R.drawable.calendar_event_state_conflict);
	}
	
	/**
	 * Initializes the control elements from the corresponding layout.
	 */
	public void init()
	{
		// init() must run before addAppointment() or clear(), because the formats and both layouts
		// stay null until it runs, and it must run after the child views exist so findViewById can
		// find them.
		timeFormat = new SimpleDateFormat("HH:mm", FormatUtils.getDisplayLocale());
		dateFormat = new SimpleDateFormat("EEE MMMM d yyyy", FormatUtils.getDisplayLocale());
		
		agendaLayout = (LinearLayout)findViewById(R.id.view_agenda_layout);
		// The header row is kept in a field so that clear() can put it back after removing every
		// child.
		entryHeader = (LinearLayout)findViewById(R.id.view_agenda_row_hack);
	}
	
	@Override
	public void onClick(View view)
	{
		// retrieve the appointment object stored in the View
		Appointment appointment = (Appointment)view.getTag();
		// A row without an appointment tag is only logged, and the listener is not called.
		if(appointment == null) Log.e(TAG, "onClick: Retrieved an invalid appointment object from the view.");
		else
		{
			// invoke the local event listener
			if(listenerAgenda != null) listenerAgenda.onAppointmentClicked(appointment);
		}
	}
	@Override
	public boolean onLongClick(View view)
	{
		// retrieve the appointment object stored in the View
		Appointment appointment = (Appointment)view.getTag();
		if(appointment == null)
		{
			Log.e(TAG, "onLongClick: Retrieved an invalid appointment object from the view.");
			// Returning false reports the long press as not handled.
			return false;
		}
		
		// invoke the local event listener
		if(listenerAgenda != null) listenerAgenda.onAppointmentLongClicked(appointment);
		// Returning true consumes the long press even when no listener is set, so Android does not
		// also fire onClick for the same press.
		return true;
	}
	
	/**
	 * Adds a new appointment to the linear layout that displays all appointments.
	 * @param appointment The appointment to add to the table.
	 */
	@SuppressLint("NewApi")
	public void addAppointment(Appointment appointment)
	{
		// verify that the appointment object is valid
		if(appointment == null)
		{
			Log.e(TAG, "addAppointment: Can't add a null appointment to the agenda...");
			return;
		}
		
		// inflate a row layout from the XML file
		entryLayout = (LinearLayout)inflate(getContext(), R.layout.calendar_view_agenda_row, null);
		
		// set the status of the appointment
		statusLayout = (RelativeLayout)entryLayout.findViewById(R.id.view_row_agenda_status);
		Drawable bmp = getAppointmentStatusDrawable(appointment);
		// setBackground exists only from API 16, and older devices fall back to
		// setBackgroundDrawable. The SuppressLint annotation covers this guarded call.
		if(Build.VERSION.SDK_INT >= 16) statusLayout.setBackground(bmp);
		else statusLayout.setBackgroundDrawable(bmp);
		
		// set the texts of the row elements
		String sTime;
		txtFrom = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_from);
		sTime = timeFormat.format(appointment.start);
		txtFrom.setText(sTime);
		
		txtTo = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_to);
		sTime = timeFormat.format(appointment.end);
		txtTo.setText(sTime);
		
		txtDuration = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_duration);
		// durationTotal goes through %d, so it must stay an integral type. For example, 45 is
		// shown as "45 mins".
		sTime = String.format(FormatUtils.getDisplayLocale(), "%d mins", appointment.durationTotal);
		txtDuration.setText(sTime);
		
		txtClient = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_client);
		sTime = appointment.clientFirstName + " " + appointment.clientLastName;
		txtClient.setText(sTime);
		
		txtService = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_service);
		sTime = appointment.serviceName;
		String priceText;
		// Only a price of exactly 0 shows the localized "free" text; any other value, negative
		// included, goes through the currency format.
		if(appointment.price == 0) priceText = getResources().getString(R.string.common_price_free);
		else
		{
			NumberFormat currencyFormat = FormatUtils.getCurrencyFormat();
			priceText = currencyFormat.format(appointment.price);
		}
		sTime += " | " + priceText;
		// serviceLocation must be non-null, because equals is called on it.
		if(appointment.serviceLocation.equals(LocationType.Home))
		{
			sTime += " | " + getResources().getString(R.string.service_option_at_home);
		}
		txtService.setText(sTime);
		
		txtDate = (TextView)entryLayout.findViewById(R.id.view_row_agenda_entry_date);
		sTime = dateFormat.format(appointment.start);
		txtDate.setText(sTime);
		
		// store the appointment as a tag in the view object
		entryLayout.setTag(appointment);
		entryLayout.setOnClickListener(this);
		entryLayout.setOnLongClickListener(this);
		
		// append the row layout to the agenda layout
		agendaLayout.addView(entryLayout);
	}
	
	/**
	 * Clears the agenda, removing all appointments while leaving the header entry intact.
	 */
	public void clear()
	{
		// removeAllViews also removes the header, so it is added back as the first child and later
		// rows are appended after it.
		agendaLayout.removeAllViews();
		agendaLayout.addView(entryHeader);
	}
	
	/**
	 * Retrieves the drawable object to display as the status color in the agenda view.
	 * @param appointment The appointment for which to retrieve the corresponding status image.
	 * @return The image that needs to be displayed as the status for the appointment.
	 */
	private Drawable getAppointmentStatusDrawable(Appointment appointment)
	{
		// A past appointment always shows the closed drawable, whatever its status.
		if(appointment.isPast()) return bmpClosed;
		
		switch(appointment.appointmentStatus)
		{
			case Requested:
			case ClientPending:
			case Rescheduled:
				return bmpRequested;
			case Approved:
				return bmpApproved;
			case OnGoing:
				return bmpOngoing;
			case Closed:
				return bmpClosed;
			case NoShow:
				return bmpNoshow;
			case Cancelled:
			case ClientCancelled:
				return bmpCancelled;
			case Conflict:
				return bmpConflict;
			// Any status not listed above uses the default "available" drawable.
			default:
				return bmpDefault;
		}
	}
	
	/**
	 * Sets the listener interface that will receive agenda events.
	 * @param listener The listener interface that will receive agenda events.
	 */
	public void setAgendaListener(CalendarEvents.ViewListener listener)
	{
		listenerAgenda = listener;
	}
	
	/** Destroys the view and the objects contained in it. */
	public void destroy()
	{
		// After destroy(), addAppointment and clear() dereference null fields, so this view must
		// not be reused.
		timeFormat = null;
		dateFormat = null;
		
		agendaLayout = null;
		entryHeader = null;
		entryLayout = null;
		statusLayout = null;
		txtFrom = null;
		txtTo = null;
		txtDuration = null;
		txtClient = null;
		txtService = null;
		txtDate = null;
		
		bmpDefault = null;
		bmpRequested = null;
		bmpApproved = null;
		bmpOngoing = null;
		bmpClosed = null;
		bmpNoshow = null;
		bmpCancelled = null;
		bmpConflict = null;
		
		listenerAgenda = null;
	}
}
