/*
 * Shows a client's appointment history as list rows, each with start and end time, duration,
 * service name, date plus price, and staff name over a background chosen from the appointment's
 * status. The constructor copies the appointments and preloads formatters, localized strings and
 * one drawable per status, so getView only looks them up. getAppointmentStatusDrawable maps an
 * appointment to its drawable, and updateDataSet swaps the list contents in place and refreshes
 * views. destroy clears the list and releases formatters, inflater and drawables, so the adapter
 * must not render rows after it.
 */
package com.eldano.merchant.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Appointment;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ClientHistoryAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "ClientHistoryAdapter";
    private static final int LAYOUTID = R.layout.client_view_history_row;
    private static final int RESID_LAYOUT = R.id.view_row_history_status;
    private static final int RESID_FROM = R.id.view_row_history_entry_from;
    private static final int RESID_TO = R.id.view_row_history_entry_to;
    private static final int RESID_DURATION = R.id.view_row_history_entry_duration;
    private static final int RESID_SERVICE = R.id.view_row_history_entry_service;
    private static final int RESID_DETAILS = R.id.view_row_history_details;
    private static final int RESID_STAFF = R.id.view_row_history_staff;
    /* Internal members. */
    private ArrayList<Appointment> listAppointment;
    /**
     * timeFormat uses a 24-hour hours:minutes pattern; dateFormat gives abbreviated weekday, full
     * month name, day and year; both use the display locale from FormatUtils.
     */
    private SimpleDateFormat timeFormat, dateFormat;
    private LayoutInflater inflater;
    /* Localized strings. */
    private String free, by;
    /* Status drawables. */
    private Drawable bmpDefault, bmpRequested, bmpApproved, bmpOngoing, bmpClosed, bmpNoshow, bmpCancelled, bmpConflict;

    public ClientHistoryAdapter(Context context, List<Appointment> data) {
        if (context == null)
            throw new IllegalArgumentException("Can't provide a null context.");

        // A null list is accepted and yields an empty history, unlike a null context.
        if (data == null)
            listAppointment = new ArrayList<>();
        else
            listAppointment = new ArrayList<>(data);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        timeFormat = new SimpleDateFormat("HH:mm", FormatUtils.getDisplayLocale());
        dateFormat = new SimpleDateFormat("EEE MMMM d yyyy", FormatUtils.getDisplayLocale());

        /* Localized resources. */
        free = context.getResources().getString(R.string.common_price_free);
        by = context.getResources().getString(R.string.common_by);

        /* Load status drawables. */
        bmpDefault = context.getResources().getDrawable(R.drawable.calendar_event_state_available);
        // Loading each drawable once means every row with a given status shares the same Drawable
        // instance.
        bmpRequested = context.getResources().getDrawable(R.drawable.calendar_event_state_requested);
        bmpApproved = context.getResources().getDrawable(R.drawable.calendar_event_state_approved);
        bmpOngoing = context.getResources().getDrawable(R.drawable.calendar_event_state_ongoing);
        bmpClosed = context.getResources().getDrawable(R.drawable.calendar_event_state_closed);
        bmpNoshow = context.getResources().getDrawable(R.drawable.calendar_event_state_noshow);
        bmpCancelled = context.getResources().getDrawable(R.drawable.calendar_event_state_cancelled);
        bmpConflict = context.getResources().getDrawable(R.drawable.calendar_event_state_conflict);
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        Appointment a = listAppointment.get(position);

        ViewHolder h;

        // A recycled row already carries its ViewHolder as its tag, so findViewById runs only for
        // newly inflated rows.
        if (convertView != null) {
            h = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(LAYOUTID, parent, false);
            h = new ViewHolder();
            h.statusLayout = (RelativeLayout) convertView.findViewById(RESID_LAYOUT);
            h.txtFrom = (TextView) convertView.findViewById(RESID_FROM);
            h.txtTo = (TextView) convertView.findViewById(RESID_TO);
            h.txtDuration = (TextView) convertView.findViewById(RESID_DURATION);
            h.txtService = (TextView) convertView.findViewById(RESID_SERVICE);
            h.txtDetails = (TextView) convertView.findViewById(RESID_DETAILS);
            h.txtStaff = (TextView) convertView.findViewById(RESID_STAFF);
            convertView.setTag(h);
        }

        /* Update the background based on the appointment state. */
        final Drawable d = getAppointmentStatusDrawable(a);
        // setBackground needs API 16 (Jelly Bean), hence the NewApi suppression on this method;
        // earlier versions use the deprecated setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            h.statusLayout.setBackground(d);
        else
            //noinspection deprecation
            h.statusLayout.setBackgroundDrawable(d);

        String content;

        /* Time */
        content = timeFormat.format(a.start);
        h.txtFrom.setText(content);
        content = timeFormat.format(a.end);
        h.txtTo.setText(content);

        /* Duration */
        content = String.format(FormatUtils.getDisplayLocale(), "%d mins", a.durationTotal);
        h.txtDuration.setText(content);

        /* Service name */
        content = a.serviceName;
        h.txtService.setText(content);

        /* Date, price details */
        String p;
        // A price of exactly zero shows the localized free string instead of an amount; any other
        // value, negative included, goes through the currency format.
        if (a.price == 0)
            p = free;
        else {
            NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
            p = priceFormat.format(a.price);
        }

        // The date comes from the start time and is joined to the price by a vertical bar.
        content = dateFormat.format(a.start);
        content += " | " + p;
        h.txtDetails.setText(content);

        /* By staff member */
        content = by + " " + a.staffFirstName + " " + a.staffLastName;
        // The staff name is prefixed with the localized "by" word, separated by single spaces.
        h.txtStaff.setText(content);

        return convertView;
    }

    @Override
    public int getCount() {
        return this.listAppointment.size();
    }

    @Override
    public Object getItem(int position) {
        return this.listAppointment.get(position);
    }

    /**
     * Uses the appointment id, so ids stay tied to appointments when the list contents are
     * replaced.
     */
    @Override
    public long getItemId(int position) {
        return this.listAppointment.get(position).appointmentId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Appointment> getDataSource() {
        return listAppointment;
    }

    /**
     * Clears before copying, so passing the list from getDataSource would empty it; unlike the
     * constructor, a null argument throws from addAll.
     */
    public void updateDataSet(ArrayList<Appointment> newAppointmentList) {
        listAppointment.clear();
        listAppointment.addAll(newAppointmentList);
        notifyDataSetChanged();
    }

    /**
     * A past appointment always shows the closed drawable whatever its status. Otherwise statuses
     * map in groups: Requested, ClientPending and Rescheduled share the requested drawable,
     * Cancelled and ClientCancelled share the cancelled one, and any status not listed gets the
     * default drawable.
     */
    private Drawable getAppointmentStatusDrawable(Appointment a) {
        Drawable d;

        // Get the right drawable.
        if (a.isPast())
            d = bmpClosed;
        else {
            // A null status would throw from this enum switch.
            switch (a.appointmentStatus) {
                case Requested:
                case ClientPending:
                case Rescheduled:
                    d = bmpRequested;
                    break;
                case Approved:
                    d = bmpApproved;
                    break;
                case OnGoing:
                    d = bmpOngoing;
                    break;
                case Closed:
                    d = bmpClosed;
                    break;
                case NoShow:
                    d = bmpNoshow;
                    break;
                case Cancelled:
                case ClientCancelled:
                    d = bmpCancelled;
                    break;
                case Conflict:
                    d = bmpConflict;
                    break;
                default:
                    d = bmpDefault;
                    break;
            }
        }

        return d;
    }

    /**
     * Afterwards getCount is zero, and getView would fail on the nulled inflater and formatters.
     */
    public void destroy() {
        timeFormat = null;
        dateFormat = null;
        listAppointment.clear();
        inflater = null;
        /* Cleanup drawables */
        bmpDefault = null;
        bmpRequested = null;
        bmpApproved = null;
        bmpOngoing = null;
        bmpClosed = null;
        bmpNoshow = null;
        bmpCancelled = null;
        bmpConflict = null;

    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        RelativeLayout statusLayout;
        TextView txtFrom;
        TextView txtTo;
        TextView txtDuration;
        TextView txtService;
        TextView txtDetails;
        TextView txtStaff;
    }
}
