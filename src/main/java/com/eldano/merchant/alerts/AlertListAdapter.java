/*
 * Feeds an expandable list that has one group, whose children are all the alerts, sorted by start
 * date and then by appointment id. Each child is drawn with one of three row layouts chosen by the
 * alert's type. A view holder is kept in each row's tag, so a recycled row skips its view lookups.
 * Clicks on rows go through one shared handler per type, which reads the bound alert from the
 * holder and passes it to the listener given to setViewListener. updateDataSet refills and
 * re-sorts the list in place, and destroy releases the list, inflater and listener.
 */
package com.eldano.merchant.alerts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarView;
import com.eldano.model.Alert;
import com.eldano.model.AlertStatus;
import com.eldano.model.AlertType;
import com.eldano.model.LocationType;
import com.eldano.model.Profile;
import com.eldano.utils.FormatUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AlertListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "AlertListAdapter";

	/**
	 * Shared by every appointment row. It reads the holder from the row's tag, which
	 * prepareAppointmentView sets when it inflates the row, so the handler always sees whichever
	 * alert was bound last.
	 */
	class AlertAppointmentClickedHandler implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View v) {
			ViewHolderAppointment h = (ViewHolderAppointment) v.getTag();
			
			if (h.alert == null) {
				Log.e(TAG, "AlertAppointmentClickedHandler:onClick - alert should not be empty.");
				return;
			}
			
			if (viewListener != null) {
				viewListener.onAlertClicked(h.alert);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			ViewHolderAppointment h = (ViewHolderAppointment) v.getTag();
			
			// Returning false leaves the long click unconsumed. Once an alert is bound, true is
			// returned even if no listener is set.
			if (h.alert == null) {
				Log.e(TAG, "AlertAppointmentClickedHandler:onLongClick - alert should not be empty.");
				return false;
			}
			
			if (viewListener != null) {
				viewListener.onAlertLongClicked(h.alert);
			}
			
			return true;
		}
	}
	
	/**
	 * Same routing as the appointment handler, but it casts the tag to the open booking holder,
	 * which only rows from LAYOUTID_OPENBOOKING carry.
	 */
	class AlertOpenBookingClickedHandler implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View v) {
			ViewHolderOpenBooking h = (ViewHolderOpenBooking) v.getTag();
			
			if (h.alert == null) {
				Log.e(TAG, "AlertOpenBookingClickedHandler:onClick - alert should not be empty.");
				return;
			}
			
			if (viewListener != null) {
				viewListener.onAlertClicked(h.alert);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			ViewHolderOpenBooking h = (ViewHolderOpenBooking) v.getTag();
			
			if (h.alert == null) {
				Log.e(TAG, "AlertOpenBookingClickedHandler:onLongClick - alert should not be empty.");
				return false;
			}
			
			if (viewListener != null) {
				viewListener.onAlertLongClicked(h.alert);
			}
			
			return true;
		}
	}
	
	/**
	 * Same routing again, for rows inflated from LAYOUTID_DISPATCH, whose tag holds a dispatch
	 * holder.
	 */
	class AlertDispatchClickedHandler implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View v) {
			ViewHolderDispatch h = (ViewHolderDispatch) v.getTag();
			
			if (h.alert == null) {
				Log.e(TAG, "AlertDispatchClickedHandler:onClick - alert should not be empty.");
				return;
			}
			
			if (viewListener != null) {
				viewListener.onAlertClicked(h.alert);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			ViewHolderDispatch h = (ViewHolderDispatch) v.getTag();
			
			if (h.alert == null) {
				Log.e(TAG, "AlertDispatchClickedHandler:onLongClick - alert should not be empty.");
				return false;
			}
			
			if (viewListener != null) {
				viewListener.onAlertLongClicked(h.alert);
			}
			
			return true;
		}
	}
	
	/* Static Members. 
	================================================================================================*/
	private static final int LAYOUTID_HEADER 	   = R.layout.alert_list_group;
	/**
	 * These three row layouts line up with view types 0, 1 and 2 from getChildType.
	 */
	private static final int LAYOUTID_APPOINTMENT  = R.layout.alert_list_row;
	private static final int LAYOUTID_OPENBOOKING  = R.layout.alert_list_row_openbooking;
	private static final int LAYOUTID_DISPATCH     = R.layout.alert_list_row_dispatch;
	
	/**
	 * The appointment, open booking and dispatch constants all point to the same ids, so each row
	 * layout must define every id its holder looks up.
	 */
	private static final int RESID_APPT_STATUS_BG       = R.id.alert_status;
	private static final int RESID_APPT_MONTH_LABEL     = R.id.alert_status_month;
	private static final int RESID_APPT_DAY_LABEL       = R.id.alert_status_day;
	private static final int RESID_APPT_DAY_OF_WEEK_LABEL   = R.id.alert_details_dow;
	private static final int RESID_APPT_TIME_LABEL           = R.id.alert_details_time;
	private static final int RESID_APPT_CLIENT_NAME_LABEL   = R.id.alert_details_client_name;
	private static final int RESID_APPT_SERVICE_NAME_LABEL = R.id.alert_details_service_name;
	
	private static final int RESID_OB_STATUS_BG       = R.id.alert_status;
	private static final int RESID_OB_MONTH_LABEL     = R.id.alert_status_month;
	private static final int RESID_OB_DAY_LABEL       = R.id.alert_status_day;
	private static final int RESID_OB_TIME_LABEL           = R.id.alert_details_time;
	private static final int RESID_OB_CLIENT_NAME_LABEL   = R.id.alert_details_client_name;
	private static final int RESID_OB_SERVICE_NAME_LABEL = R.id.alert_details_service_name;
	
	private static final int RESID_DIS_STATUS_BG       = R.id.alert_status;
	private static final int RESID_DIS_MONTH_LABEL     = R.id.alert_status_month;
	private static final int RESID_DIS_DAY_LABEL       = R.id.alert_status_day;
	private static final int RESID_DIS_TIME_LABEL           = R.id.alert_details_time;
	private static final int RESID_DIS_CLIENT_NAME_LABEL   = R.id.alert_details_client_name;
	private static final int RESID_DIS_SERVICE_NAME_LABEL = R.id.alert_details_service_name;
	private static final int RESID_DIS_DAY_OF_WEEK_LABEL  = R.id.alert_details_dow;

	/* Members. 
	================================================================================================*/
	private ArrayList<Alert> listAlerts;
	private LayoutInflater inflater;
	/**
	 * Localized text appended to the service line for alerts at a home location. It is read once,
	 * in the constructor.
	 */
	private String atHome;
	
	/**
	 * Stays null until setViewListener is called and is cleared by destroy, so each handler checks
	 * it before calling.
	 */
	private AlertListEvents.FragmentListener viewListener;
	
	/**
	 * One instance per row type is reused across all rows, because each handler finds its alert
	 * through the clicked view's tag.
	 */
	private AlertAppointmentClickedHandler clickListenerAppointment;
	private AlertOpenBookingClickedHandler clickListenerOpenBooking;
	private AlertDispatchClickedHandler clickListenerDispatch;
	
	/**
	 * Rejects a null context or list. The incoming list is copied into a new ArrayList and sorted,
	 * so later changes to the caller's list do not reorder or resize the adapter's own list.
	 */
	public AlertListAdapter(Context context, ArrayList<Alert> data, Profile p) {
		super();
		
		if (context == null) {
			throw new IllegalArgumentException("Can't provide a null context.");
		}
		
		if (data == null) {
			throw new IllegalArgumentException("Can't provide a null alert list.");
		}
		
		listAlerts = new ArrayList<Alert>(data);
		sortAlerts();
		
		atHome = context.getString(R.string.service_option_at_home);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		clickListenerAppointment = new AlertAppointmentClickedHandler();
		clickListenerOpenBooking = new AlertOpenBookingClickedHandler();
		clickListenerDispatch   = new AlertDispatchClickedHandler();
	}
	
	/**
	 * There is a single group, so groupPosition is ignored and the child position indexes straight
	 * into the sorted list.
	 */
	@Override
    public Object getChild(int groupPosition, int childPosititon) {
		return listAlerts.get(childPosititon);
    }

    /**
     * The id is only the position. hasStableIds returns false because re-sorting moves alerts to
     * different positions.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
    	return childPosition;
    }
    
    /**
     * The result must stay within 0 to getChildTypeCount() minus 1. The list hands getChildView a
     * recycled row of the same type, which keeps the holder cast in each prepare method matching.
     * A type outside the three cases stays at 0.
     */
    @Override
	public int getChildType(int groupPosition, int childPosition) {
		int viewType = 0;
		
		Alert a = (Alert) getChild(groupPosition, childPosition);
		
		switch (a.type) {
		case Appointment:
			viewType = 0;
			break;
		case OpenBooking:
			viewType = 1;
			break;
		case Dispatch:
			viewType = 2;
			break;
		}
		
		return viewType;
	}
    
    /**
     * Must equal the number of distinct values getChildType can return.
     */
    @Override
	public int getChildTypeCount() {
		return 3;
	}

	/**
	 * Sends each alert to the prepare method for its type. If the type matches none of the three
	 * cases, v stays null and null is returned.
	 */
	@Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	View v = null;
    	
    	// After destroy the list is null, and the passed view is returned unchanged.
    	if (listAlerts == null) {
    		return convertView;
    	}
    	
    	Alert a = (Alert) getChild(groupPosition, childPosition);
    	
    	switch (a.type) {
    	case Appointment:
    		v = prepareAppointmentView(a, convertView, parent);
    		break;
    	case OpenBooking:
    		v = prepareOpenBookingView(a, convertView, parent);
    		break;
    	case Dispatch:
    		v = prepareDispatchView(a, convertView, parent);
    		break;
    	}
    	
    	return v;
    }

	/**
	 * The only group holds every alert.
	 */
	@Override
    public int getChildrenCount(int groupPosition) {
		return listAlerts.size();
	}

    @Override
    public Object getGroup(int groupPosition) {
        // Position 0, the only group, maps to AlertType.fromInteger(1).
        return AlertType.fromInteger(groupPosition + 1);
    }
    
	@Override
    public int getGroupCount() {
        return 1;
	}

	@Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
	
	/**
	 * The header layout binds no data. The empty holder only marks the view so it can be reused.
	 */
	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	ViewHolderHeader h;
    	
    	if (convertView != null) {
    		h = (ViewHolderHeader) convertView.getTag();
    	} else {
    		convertView = inflater.inflate(LAYOUTID_HEADER, parent, false);
       	
    		h = new ViewHolderHeader();
    		
    		convertView.setTag(h);
    	}
    	
    	return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Null is rejected. To detach the listener, call destroy.
     */
    public void setViewListener(AlertListEvents.FragmentListener l) {
		if (l == null) {
			throw new IllegalArgumentException("Can't set a null ViewListener to the alert list adapter.");
		}
    	this.viewListener = l;
    }
    
    /**
     * Sorts in place without notifying the list, so a caller other than updateDataSet must call
     * notifyDataSetChanged. Open booking and dispatch alerts sort by the start of their first
     * range, and all other alerts sort by appointmentStart.
     */
    public void sortAlerts() {
    	Collections.sort(listAlerts, new Comparator<Alert>() {
			@Override
			public int compare(Alert a, Alert b) {
				Date aDate, bDate;
				
				// An open booking or dispatch alert with an empty range falls back to
				// appointmentStart here. Its row, however, shows the current date.
				if ((a.type == AlertType.OpenBooking || a.type == AlertType.Dispatch) && (a.appointmentRange.size() > 0)) {
					aDate = a.appointmentRange.get(0).start;
				} else {
					aDate = a.appointmentStart;
				}
				
				if ((b.type == AlertType.OpenBooking || b.type == AlertType.Dispatch) && (b.appointmentRange.size() > 0)) {
					bDate = b.appointmentRange.get(0).start;
				} else {
					bDate = b.appointmentStart;
				}
				
				int comp = aDate.compareTo(bDate);
				
				// Equal dates are broken by ascending appointmentId. For example, two alerts both
				// at 10:00 with ids 7 and 3 sort with id 3 first.
				if (comp == 0) {
					if (a.appointmentId == b.appointmentId) {
						comp = 0;
					} else if (a.appointmentId < b.appointmentId) {
						comp = -1;
					} else {
						comp = 1;
					}
				}
				
				return comp;
			}    		
    	});
    }
    
	/**
	 * Refills the same list instance, so a reference obtained from getList sees the new contents.
	 * Does nothing after destroy. A null argument throws from addAll.
	 */
	public void updateDataSet(ArrayList<Alert> newAlertList) {
		if (listAlerts != null) {
			listAlerts.clear();
			listAlerts.addAll(newAlertList);
			
			sortAlerts();
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Afterwards getChildView returns convertView unchanged, and updateDataSet does nothing.
	 */
	public void destroy() {
		if (listAlerts != null) {
			listAlerts.clear();
			listAlerts = null;
		}
		inflater = null;
		viewListener = null;
	}
	
	/**
	 * Returns the live internal list, not a copy. Edits made through it skip sorting and
	 * notification, and after destroy it returns null.
	 */
	public ArrayList<Alert> getList() {
		return listAlerts;
	}
	
	/* Preparation Methods. 
	================================================================================================*/
	private View prepareAppointmentView(Alert a, View convertView, ViewGroup parent) {
		// Binds an appointment alert into a new or recycled row and returns that row.
		ViewHolderAppointment h;
		
		if (convertView != null) {
    		h = (ViewHolderAppointment) convertView.getTag();
    	} else {
    		convertView = inflater.inflate(LAYOUTID_APPOINTMENT, parent, false);
    		
    		h = new ViewHolderAppointment();
    		h.initFromView(convertView);
    		
    		// The listeners are attached only once, when the row is inflated. A later bind only
    		// swaps h.alert, and the shared handler reads it at click time.
    		convertView.setClickable(true);
    		convertView.setOnClickListener(clickListenerAppointment);
    		convertView.setOnLongClickListener(clickListenerAppointment);
    		
    		convertView.setTag(h);
    	}
   		// Must be reassigned on every bind, because a recycled row still holds the alert of its
   		// previous position.
   		h.alert = a;
   		
   		// New alerts are shown in bold. The else branch resets the typeface, because a recycled
   		// row may still be bold from an earlier alert.
   		if (a.status == AlertStatus.New) {
			h.monthLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.dayLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.dayOfWeekLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.timeLabel.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			h.monthLabel.setTypeface(Typeface.DEFAULT);
			h.dayLabel.setTypeface(Typeface.DEFAULT);
			h.dayOfWeekLabel.setTypeface(Typeface.DEFAULT);
			h.timeLabel.setTypeface(Typeface.DEFAULT);
		}
   		
   		// The Calendar is used only to pull the day of the month, in the default time zone.
   		Calendar cal = Calendar.getInstance();
   		DateFormat timeFormat      = FormatUtils.getDateFormatShortTime();
   		DateFormat monthFormat     = FormatUtils.getDateFormatShortMonthYear();
   		DateFormat dayOfWeekFormat = FormatUtils.getDateFormatShortDayOfWeek();
   		
		cal.setTime(a.appointmentStart);
		h.monthLabel.setText(monthFormat.format(a.appointmentStart));
		h.dayLabel.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		h.dayOfWeekLabel.setText(dayOfWeekFormat.format(a.appointmentStart));
		// Shows the start and end times joined by " - ".
		h.timeLabel.setText(timeFormat.format(a.appointmentStart) + " - " + timeFormat.format(a.appointmentEnd));
		h.clientNameLabel.setText(a.clientFirstName + " " + a.clientLastName);
		
		String formattedPrice = FormatUtils.getCurrencyFormat().format(a.appointmentPrice);
		String serviceText = a.serviceName + " | " + formattedPrice;
		// Home-location services gain a third part, so the line reads serviceName | price | atHome
		// text.
		if (a.serviceLocation.equals(LocationType.Home)) {
			serviceText += " | " + atHome;
		}
		
		h.serviceNameLabel.setText(serviceText);
		
		// The background drawable is looked up from the appointment status value, with 2 as the
		// first argument. The same call is used for all three row types.
		h.statusBackground.setBackgroundResource(CalendarView.getCalBlockDrawable(
		    2, a.appointmentStatus.getValue()));
		
		return convertView;
	}
	
	private View prepareOpenBookingView(Alert a, View convertView, ViewGroup parent) {
		// Binds an open booking alert into a new or recycled row and returns that row. Its date
		// comes from the first range rather than appointmentStart.
		ViewHolderOpenBooking h;
		
		if (convertView != null) {
    		h = (ViewHolderOpenBooking) convertView.getTag();
    	} else {
    		convertView = inflater.inflate(LAYOUTID_OPENBOOKING, parent, false);
    		
    		h = new ViewHolderOpenBooking();
    		h.initFromView(convertView);
    		
    		convertView.setClickable(true);
    		convertView.setOnClickListener(clickListenerOpenBooking);
    		convertView.setOnLongClickListener(clickListenerOpenBooking);
    		
    		convertView.setTag(h);
    	}
   		
   		h.alert = a;
   		
   		if (a.status == AlertStatus.New) {
			h.monthLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.dayLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.timeLabel.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			h.monthLabel.setTypeface(Typeface.DEFAULT);
			h.dayLabel.setTypeface(Typeface.DEFAULT);
			h.timeLabel.setTypeface(Typeface.DEFAULT);
		}
   		
   		Date start;
   		
   		// With no range the row shows today's date. The comparator, however, sorts this alert by
   		// appointmentStart.
   		if (a.appointmentRange.size() > 0) {
   			start = a.appointmentRange.get(0).start;
   		} else {
   			start = new Date();
   		}
   		
   		Calendar cal = Calendar.getInstance();
   		DateFormat monthFormat = FormatUtils.getDateFormatShortMonthYear();
   		
		cal.setTime(start);
		h.monthLabel.setText(monthFormat.format(start));
		h.dayLabel.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		// A fixed resource string stands in the time slot instead of formatted start and end
		// times.
		h.timeLabel.setText(R.string.alert_unschedule_appointment_time);
		h.clientNameLabel.setText(a.clientFirstName + " " + a.clientLastName);
		
		String formattedPrice = FormatUtils.getCurrencyFormat().format(a.appointmentPrice);
		String serviceText = a.serviceName + " | " + formattedPrice;
		if (a.serviceLocation.equals(LocationType.Home)) {
			serviceText += " | " + atHome;
		}
		
		h.serviceNameLabel.setText(serviceText);
		
		h.statusBackground.setBackgroundResource(CalendarView.getCalBlockDrawable(
		    2, a.appointmentStatus.getValue()));
		
		return convertView;
	}
	
	private View prepareDispatchView(Alert a, View convertView, ViewGroup parent) {
		// Binds a dispatch alert into a new or recycled row and returns that row. It mirrors the
		// open booking binding except for the text in the time slot.
		ViewHolderDispatch h;
		
		if (convertView != null) {
    		h = (ViewHolderDispatch) convertView.getTag();
    	} else {
    		convertView = inflater.inflate(LAYOUTID_DISPATCH, parent, false);
    		
    		h = new ViewHolderDispatch();
    		h.initFromView(convertView);
    		
    		convertView.setClickable(true);
    		convertView.setOnClickListener(clickListenerDispatch);
    		convertView.setOnLongClickListener(clickListenerDispatch);
    		
    		convertView.setTag(h);
    	}
   		
   		h.alert = a;
   		
   		if (a.status == AlertStatus.New) {
			h.monthLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.dayLabel.setTypeface(Typeface.DEFAULT_BOLD);
			h.timeLabel.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			h.monthLabel.setTypeface(Typeface.DEFAULT);
			h.dayLabel.setTypeface(Typeface.DEFAULT);
			h.timeLabel.setTypeface(Typeface.DEFAULT);
		}
   		
   		Date start;
   		
   		// Same fallback to the current date as open booking rows when the range is empty.
   		if (a.appointmentRange.size() > 0) {
   			start = a.appointmentRange.get(0).start;
   		} else {
   			start = new Date();
   		}
   		
   		Calendar cal = Calendar.getInstance();
   		DateFormat monthFormat = FormatUtils.getDateFormatShortMonthYear();
   		
		cal.setTime(start);
		h.monthLabel.setText(monthFormat.format(start));
		h.dayLabel.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
		// The time slot shows this resource string rather than times.
		h.timeLabel.setText(R.string.alert_personnel_appointment_time);
		h.clientNameLabel.setText(a.clientFirstName + " " + a.clientLastName);
		
		String formattedPrice = FormatUtils.getCurrencyFormat().format(a.appointmentPrice);
		String serviceText = a.serviceName + " | " + formattedPrice;
		if (a.serviceLocation.equals(LocationType.Home)) {
			serviceText += " | " + atHome;
		}
		
		h.serviceNameLabel.setText(serviceText);
		
		h.statusBackground.setBackgroundResource(CalendarView.getCalBlockDrawable(
		    2, a.appointmentStatus.getValue()));
		
		return convertView;
	}
	/* Static Classes. 
	================================================================================================*/
	private static class ViewHolderAppointment {
    	/**
    	 * Set on every bind and read by the click handlers.
    	 */
    	Alert alert;
    	
		LinearLayout statusBackground;
		TextView 	 monthLabel;
		TextView 	 dayLabel;
		TextView     dayOfWeekLabel;
		TextView 	 timeLabel;
		TextView 	 clientNameLabel;
		TextView 	 serviceNameLabel;
    	
		/**
		 * Looks each child view up once, when the row is inflated. Recycled rows reuse these
		 * references.
		 */
		public void initFromView(View view) {
   			statusBackground = (LinearLayout) view.findViewById(RESID_APPT_STATUS_BG);
   			monthLabel   	 = (TextView) view.findViewById(RESID_APPT_MONTH_LABEL);
   			dayLabel       	 = (TextView) view.findViewById(RESID_APPT_DAY_LABEL);
   			dayOfWeekLabel   = (TextView) view.findViewById(RESID_APPT_DAY_OF_WEEK_LABEL);
   			timeLabel        = (TextView) view.findViewById(RESID_APPT_TIME_LABEL);
   			clientNameLabel  = (TextView) view.findViewById(RESID_APPT_CLIENT_NAME_LABEL);
   			serviceNameLabel = (TextView) view.findViewById(RESID_APPT_SERVICE_NAME_LABEL);
		}
	}

	/**
	 * Like the appointment holder, but without the day-of-week label.
	 */
	private static class ViewHolderOpenBooking {
		Alert alert;
		
		LinearLayout statusBackground;
		TextView 	 monthLabel;
		TextView 	 dayLabel;
		TextView 	 timeLabel;
		TextView 	 clientNameLabel;
		TextView 	 serviceNameLabel;

		public void initFromView(View view) {
			statusBackground = (LinearLayout) view.findViewById(RESID_OB_STATUS_BG);
			monthLabel       = (TextView) view.findViewById(RESID_OB_MONTH_LABEL);
			dayLabel         = (TextView) view.findViewById(RESID_OB_DAY_LABEL);
			timeLabel        = (TextView) view.findViewById(RESID_OB_TIME_LABEL);
			clientNameLabel  = (TextView) view.findViewById(RESID_OB_CLIENT_NAME_LABEL);
			serviceNameLabel = (TextView) view.findViewById(RESID_OB_SERVICE_NAME_LABEL);
		}
	}
	
	/**
	 * Has the same fields as the open booking holder, but is bound to dispatch rows and uses the
	 * dispatch id constants.
	 */
	private static class ViewHolderDispatch {
		Alert alert;
		
		LinearLayout statusBackground;
		TextView 	 monthLabel;
		TextView 	 dayLabel;
		TextView 	 timeLabel;
		TextView 	 clientNameLabel;
		TextView 	 serviceNameLabel;
		
		public void initFromView(View view) {
			statusBackground = (LinearLayout) view.findViewById(RESID_DIS_STATUS_BG);
			monthLabel       = (TextView) view.findViewById(RESID_DIS_MONTH_LABEL);
			dayLabel         = (TextView) view.findViewById(RESID_DIS_DAY_LABEL);
			timeLabel        = (TextView) view.findViewById(RESID_DIS_TIME_LABEL);
			clientNameLabel  = (TextView) view.findViewById(RESID_DIS_CLIENT_NAME_LABEL);
			serviceNameLabel = (TextView) view.findViewById(RESID_DIS_SERVICE_NAME_LABEL);
		}
	}

	/**
	 * Has no fields. It only tags the header view for reuse.
	 */
	private static class ViewHolderHeader {
		
	}

}
