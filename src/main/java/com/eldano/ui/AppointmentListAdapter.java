/*
 * Supplies rows for a list of Appointment objects, one inflated appt_list_row per item, and
 * recycled rows reuse a ViewHolder stored in the view tag. The constructor rejects a null context
 * or list and prepares a time formatter, a full-date formatter in the display locale and the
 * free-price label, which getView uses to fill each row. The adapter keeps the caller's list
 * rather than a copy, so getCount and getItem reflect later changes to it. destroy clears that
 * same list and drops the formatters and inflater.
 */
package com.eldano.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarView;
import com.eldano.model.Appointment;
import com.eldano.utils.FormatUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class AppointmentListAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private int resId;
	
	private List<Appointment> list;
	
	private DateFormat dateFormatTime;
	private DateFormat dateFormatDate;
	private String priceFree;

	public AppointmentListAdapter(Context context, List<Appointment> data) {
		if (context == null) {
			throw new IllegalArgumentException("Can't provide a null context.");
		}
		if (data == null) {
			throw new IllegalArgumentException(
					"Can't provide a null time block list.");
		}
		// SET THE INFORMATIONS
		resId = R.layout.appt_list_row;
		list = data;

		dateFormatTime = new SimpleDateFormat("HH:mm",
				FormatUtils.getDisplayLocale());
		dateFormatDate = DateFormat.getDateInstance(DateFormat.FULL,
				FormatUtils.getDisplayLocale());
		priceFree = context.getString(R.string.common_price_free);
		
		// init the inflater
		inflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	public void destroy() {
		dateFormatTime = null;
		dateFormatDate = null;
		list.clear();
		inflater = null;
	}

	private static class ViewHolder {
		View lblApptStatus;
		TextView lblApptTimeStart;
		TextView lblApptTimeEnd;
		TextView lblApptDuration;
		TextView lblApptDate;
		TextView lblApptClient;
		TextView lblApptService;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder h;
		if (convertView != null) {
			// A recycled row already carries the ViewHolder set on it below, so the findViewById
			// lookups are not repeated.
			h = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resId, parent, false);
			h = new ViewHolder();
			h.lblApptStatus = convertView.findViewById(R.id.fl_status);
			h.lblApptTimeStart = (TextView) convertView
					.findViewById(R.id.lbl_appt_time_start);
			h.lblApptTimeEnd = (TextView) convertView
					.findViewById(R.id.lbl_appt_time_end);
			h.lblApptDuration = (TextView) convertView
					.findViewById(R.id.lbl_appt_duration);
			h.lblApptDate = (TextView) convertView
					.findViewById(R.id.lbl_appt_date);
			h.lblApptClient = (TextView) convertView
					.findViewById(R.id.lbl_appt_client);
			h.lblApptService = (TextView) convertView
					.findViewById(R.id.lbl_appt_service);

			convertView.setTag(h);
		}

		// position+1 is odd for even positions, so rows 0, 2, 4 get a transparent background and
		// rows 1, 3, 5 a half-transparent light grey (alpha 0x80).
		if ((position + 1) % 2 == 1) {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			convertView.setBackgroundColor(0x80f0f0f0);
		}

		// get the position in the list
		Appointment b = list.get(position);

		// to display for every rows
		h.lblApptTimeStart.setText(dateFormatTime.format(b.start));
		h.lblApptTimeEnd.setText(dateFormatTime.format(b.end));
		// durationTotal goes through its string form because formatDurationFromString takes a
		// string.
		String s = String.valueOf(b.durationTotal);
		h.lblApptDuration.setText(FormatUtils.formatDurationFromString(convertView.getContext(), s));
		s = dateFormatDate.format(b.start);
		h.lblApptDate.setText(s);
		// Only a price of exactly 0 shows the free label; any other price is formatted with the
		// currency format from FormatUtils.
		if (b.price == 0) {
			s = priceFree;
		} else {
			NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
			s = priceFormat.format(b.price);
		}
		h.lblApptClient.setText(b.clientFirstName + " " + b.clientLastName);
		// Joins the service name and the price text chosen above with " | " between them.
		h.lblApptService.setText(String.format("%s | %s", b.serviceName, s));
		// The status strip's background is chosen from both the status value and the appointment
		// status value.
		h.lblApptStatus.setBackgroundResource(CalendarView.getCalBlockDrawable(
				b.status.getValue(), b.appointmentStatus.getValue()));

		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so an id points to a different appointment once
		// the list changes.
		return position;
	}

}
