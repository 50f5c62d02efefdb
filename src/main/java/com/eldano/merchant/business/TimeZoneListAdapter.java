package com.eldano.merchant.business;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldano.dal.TimeZoneProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;

import java.util.ArrayList;
import java.util.List;

/**
 * listTimeZone is the full list the filter reads from. listTimeZoneFiltered is the list on screen,
 * and getCount, getItem and getItemId all index it.
 */
public class TimeZoneListAdapter extends BaseAdapter {
	private static final String TAG  = "TimeZoneListAdapter";
	private static final int RESID_NAME      = R.id.time_zone_list_name;
	private static final int LAYOUTID        = R.layout.time_zone_list_row;

	private ArrayList<TimeZoneProvider.EldanoTimeZone> listTimeZone;
	private ArrayList<TimeZoneProvider.EldanoTimeZone> listTimeZoneFiltered;
	private TimeListFilter         filter;
	private TimeZoneListEvents.FragmentListener viewListener;
	private LayoutInflater         inflater;

	public TimeZoneListAdapter(
			EldanoApp             application,
			Context              context,
			List<TimeZoneProvider.EldanoTimeZone> summaries
	) {
		// A null context or a null list throws at once, because both are used during construction.
		if(context == null)
			throw new IllegalArgumentException("Can't provide a null context.");
		if(summaries == null)
			throw new IllegalArgumentException("Can't provide a null staff list.");

		// Copies the caller's list, so later changes to summaries do not reach the adapter. The
		// displayed list starts as a copy of the full one.
		this.listTimeZone         = new ArrayList<TimeZoneProvider.EldanoTimeZone>(summaries);
		this.listTimeZoneFiltered = new ArrayList<TimeZoneProvider.EldanoTimeZone>(listTimeZone);
		// The filter has to be created after listTimeZone is set, because its constructor copies
		// getList().
		this.filter            = new TimeListFilter(this);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder   h;
		TimeZoneProvider.EldanoTimeZone tz = listTimeZoneFiltered.get(position);

		// A recycled row keeps its holder and click handler. Only the bound time zone and text
		// change.
		if (convertView != null) {
			h = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(LAYOUTID, parent, false);
			h = new ViewHolder();
			h.name  = (TextView) convertView.findViewById(RESID_NAME);

			convertView.setClickable(true);
			// One handler per row. It reads the time zone from the row's tag at click time, so a
			// recycled row reports the item it currently shows.
			convertView.setOnClickListener(new TimeZoneClickedHandler());
			convertView.setTag(h);
		}

		// The time zone reference
		h.timeZone = tz;

		// Time zone name
		h.name.setText(tz.code_human);

		return convertView;
	}

	public int getCount()         {return listTimeZoneFiltered.size();}
	public Object getItem(int position) {return listTimeZoneFiltered.get(position);}
	/**
	 * The position refers to the filtered list. The id comes from the time zone itself.
	 */
	public long getItemId(int position) {return listTimeZoneFiltered.get(position).id;}

	/**
	 * Returns the internal list, not a copy.
	 */
	public ArrayList<TimeZoneProvider.EldanoTimeZone> getList() {return listTimeZone;}


	/**
	 * Handler to manage notifications from the filter.
	 * It replaces the adapter's displayed list with the filtered one and
	 * notifies that the data set changed.
	 * @param filteredResults The filtered list of time zones.
	 */
	protected void onFiltered(ArrayList<TimeZoneProvider.EldanoTimeZone> filteredResults) {
		// The list is kept by reference. With an empty constraint it is the filter's own
		// unfiltered list.
		this.listTimeZoneFiltered = filteredResults;
		this.notifyDataSetChanged();
	}

	public TimeListFilter getFilter() {return filter;}

	/**
	 * Sets the view's callback interface from the Fragment itself.
	 * @param l The new listener on which we will be calling a click implementation.
	 * @throws IllegalArgumentException Throws this expection if the passed listener is <code>null</code>
	 */
	public void setViewListener(TimeZoneListEvents.FragmentListener l) {
		// Null throws here, while BusinessView logs and ignores a null listener.
		if(l == null) {
			throw new IllegalArgumentException("Can't set a null ViewListener to the time zone list adapter.");
		}
		this.viewListener = l;
	}

	public void destroy() {
		// Clears both lists, so getCount returns 0 afterwards.
		listTimeZone.clear();
		listTimeZoneFiltered.clear();
		inflater = null;
	}

	/***********************************************************************
	 * The list item click handler: whenever a person clicks on a row, this
	 * method notifies the listener of the clicked time zone.
	 ************************************************************************/
	class TimeZoneClickedHandler implements View.OnClickListener {
		public void onClick(View v) {
			ViewHolder h = (ViewHolder) v.getTag();

			// A row with no time zone is logged. A click with no listener set is silently ignored.
			if(h.timeZone == null) {
				Log.e(TAG, "TimeZoneClickedHandler - time zone should not be empty.");
			} else if(viewListener != null) {
				viewListener.onTimeZoneClicked(h.timeZone);
			}
		}
	}

	/***********************************************************************
	 * The Actual Row Objects.
	 * This data structure contains the reference to the instantiated views
	 * rendering a time zone row.
	 ***********************************************************************/
	private static class ViewHolder {
		TimeZoneProvider.EldanoTimeZone  timeZone;
		TextView     name;
	}

}
