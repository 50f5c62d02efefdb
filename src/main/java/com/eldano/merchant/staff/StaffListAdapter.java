/*
 * Binds staff to list rows showing picture, name, position, invite status, account status and a
 * selection checkbox. Three lists work together: the full data set, the subset the filter
 * currently shows, and the checked staff, kept one per staffId. Changes to the checked list from
 * checkboxes and most bulk methods are reported to a StaffListEvents.FragmentListener.
 * StaffListFilter reads the full list and returns its matches through onFiltered. On each bind, a
 * SelectionMode decides whether a checkbox mirrors the checked list or is forced on or off, and a
 * user tap returns it to mirroring the list.
 */
package com.eldano.merchant.staff;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.AccountStatus;
import com.eldano.model.AccountType;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.model.StaffStatusInvite;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class StaffListAdapter extends BaseAdapter {
	
	//************************************************************************************************************************************
	//Members definition
	//************************************************************************************************************************************

	private static final String TAG = "StaffListAdapter";

	/**
	 * As an ARGB int, 0 is fully transparent, so every bound row gets a clear background.
	 */
	private static final int COLOR_ODD 				= 0;
	private static final int LAYOUTID 				= R.layout.staff_list_row;
	private static final int RESID_IMAGE 			= R.id.staff_image; 
	private static final int RESID_PROGRESS 		= R.id.staff_progress;
	private static final int RESID_NAME 			= R.id.staff_list_name;
	private static final int RESID_DETAILS 			= R.id.staff_list_entry_details;
	private static final int RESID_INVITE_STATUS	= R.id.staff_list_invite_status;
	private static final int RESID_STATUS 			= R.id.staff_list_status;
	private static final int RESID_SELECTED 		= R.id.staff_list_selected;

	/**
	 * Set to null by destroy; the image-load callbacks test for that and then do nothing.
	 */
	private Picasso picasso;

	private Profile profile;
	
	/**
	 * A private copy of the constructor's list, refilled in place by updateDataSet; getDataSource
	 * hands out this same list to the filter.
	 */
	private ArrayList<Staff> listStaff;
	/**
	 * The rows actually displayed; getView, getItem and getItemId index this list by position, and
	 * onFiltered replaces it wholesale.
	 */
	private ArrayList<Staff> listStaffFiltered;
	/**
	 * Holds at most one entry per staffId, because every path that adds first checks the id.
	 */
	private ArrayList<Staff> listStaffChecked;

	private StaffListFilter filter;

	/**
	 * When false, row clicks and long clicks are ignored.
	 */
	private boolean isEnabled;

	/**
	 * Read only when a row is inflated and in checkAll(), so a change affects newly inflated rows
	 * but not recycled ones.
	 */
	private boolean isSelectedEnabled;
	
	private LayoutInflater     inflater;
	private StaffListEvents.FragmentListener	viewListener;
	/**
	 * Manual shows each box from the checked list; the other modes force the box state every time
	 * a row is bound.
	 */
	private SelectionMode 		selectMode = SelectionMode.Manual;
	/**
	 * One shared instance serves every attached checkbox; it finds the staff through the checkbox
	 * tag rather than through the row position.
	 */
	private StaffCheckedListener checkListener;

	/**
	 * Cached in each row's tag so recycled rows skip findViewById; staff is rebound on every
	 * getView and read by the click handler.
	 */
	private static class ViewHolder {

		ImageView       image;
		Staff           staff;
		TextView        name;
		TextView        details;
		TextView        inviteStatus;
		TextView        status;
		CheckBox 		selected;
		ProgressBar		progress;
		View 			separator;
	}

	/**
	 * CheckAll and UncheckAll are set by the bulk methods, and DataSource by checkAll(ids); a user
	 * tap on a box sets Manual.
	 */
	private enum SelectionMode {
		Manual,
		CheckAll,
		UncheckAll,
		DataSource
	}

	class StaffCheckedListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

		/**
		 * Matches by staffId, not object identity, so a different Staff instance with the same id
		 * counts as checked.
		 */
		private Staff findStaffById(int staffId) {

			if (listStaffChecked == null) return null;
			if (listStaffChecked.size() == 0) return null;

			for (int i=0; i < listStaffChecked.size(); i++) {
				Staff s = listStaffChecked.get(i);
				if (s.staffId == staffId) {
					return s;
				}
			}

			return null;
		}

		/**
		 * Adds only when the id is absent, so forced re-checks during rebinding neither duplicate
		 * entries nor fire the listener again.
		 */
		private void ensureStaffChecked(Staff newStaff) {

			Staff staffInList = findStaffById(newStaff.staffId);
			if (staffInList == null) {
				listStaffChecked.add(newStaff);
				if (viewListener != null) {
					viewListener.onStaffCheckedListChanged(listStaffChecked);
				}
			}
		}

		/**
		 * Removes the entry found by id, so unchecking works even if the checkbox tag holds a
		 * different instance; the listener hears only real removals.
		 */
		private void ensureStaffUnchecked(Staff newStaff) {

			Staff staffInList = findStaffById(newStaff.staffId);
			if (staffInList != null) {
				listStaffChecked.remove(staffInList);
				if (viewListener != null) {
					viewListener.onStaffCheckedListChanged(listStaffChecked);
				}
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

			// getView sets this tag before calling setChecked, so the staff here is the one just
			// bound, not the previous occupant of a recycled row.
			Staff s = (Staff) checkBox.getTag();
			if (isChecked) {
				ensureStaffChecked(s);
			} else {
				ensureStaffUnchecked(s);
			}
		}

		@Override
		public void onClick(View checkBox) {

			// A user tap ends any forced mode, so later rebinds show the checked list instead of
			// overwriting the user's choice.
			if (selectMode != SelectionMode.Manual) {
				selectMode = SelectionMode.Manual;
			}
		}
	}

	class StaffClickedHandler implements View.OnClickListener, View.OnLongClickListener {

		@Override
		public void onClick(View view) {

			if (!isEnabled) return;

			// The row's tag is its ViewHolder, whose staff field holds whatever staff the row was
			// last bound to.
			ViewHolder tag = (ViewHolder)view.getTag();
			if (tag.staff == null) {
				Log.e(TAG, "StaffClickedHandler:onClick - staff should not be empty.");
				return;
			}

			if (viewListener != null) {
				viewListener.onStaffClicked(tag.staff);
			}
		}

		@Override
		public boolean onLongClick(View view) {

			// Returning false leaves the long click unconsumed when the adapter is disabled or the
			// row is unbound.
			if (!isEnabled) return false;

			ViewHolder tag = (ViewHolder)view.getTag();
			if (tag.staff == null) {
				Log.e(TAG, "StaffClickedHandler:onLongClick - staff should not be empty.");
				return false;
			}

			if (viewListener != null) {
				viewListener.onStaffLongClicked(tag.staff);
			}

			return true;
		}
	}

	//************************************************************************************************************************************
	//Constructors and destructor
	//************************************************************************************************************************************

	public StaffListAdapter(EldanoApp app, Context context, ArrayList<Staff> staffList, Profile profile) {

		super();

		//Check the arguments.
		if (context == null) throw new IllegalArgumentException("Can't provide a null context.");
		picasso = Picasso.with(context);

		if (staffList == null) throw new IllegalArgumentException("Can't provide a null staff list.");
		this.profile = profile;
		
		//Create the ArrayLists.
		this.listStaff			= new ArrayList<Staff>(staffList);
		// A separate list, so filtering never alters the full data set.
		this.listStaffFiltered 	= new ArrayList<Staff>(listStaff);
		this.listStaffChecked  	= new ArrayList<Staff>();

		//Instantiate the filter.
		this.filter = new StaffListFilter(this);

		//Instantiate the layout inflater.
		this.inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.checkListener = new StaffCheckedListener();
		this.isEnabled = true;

		this.isSelectedEnabled = true;

		// Professional boxes are disabled and get no listener, so CheckAll only draws them
		// checked; binding does not fill the checked list.
		if (profile.merchantAccountType == AccountType.Professional) {
			this.selectMode = SelectionMode.CheckAll;
		}
	}

	public boolean isSelectedEnabled() {

		return this.isSelectedEnabled;
	}

	public void setSelectedEnabled(boolean isEnabled) {

		this.isSelectedEnabled = isEnabled;
	}

	//************************************************************************************************************************************
	//Overriden methods
	//************************************************************************************************************************************

	@Override
	public View getView(int position, View row, final ViewGroup parent) {

		final Staff staff = listStaffFiltered.get(position);

		ViewHolder holder;
		// A recycled row keeps the listeners and checkbox visibility chosen when it was inflated.
		if (row != null) {
			holder = (ViewHolder)row.getTag();
		} else {
			row = inflater.inflate(LAYOUTID, parent, false);
			holder = new ViewHolder();

			holder.name = (TextView)row.findViewById(RESID_NAME);
			holder.details = (TextView)row.findViewById(RESID_DETAILS);
			holder.status = (TextView)row.findViewById(RESID_STATUS);
			holder.inviteStatus = (TextView)row.findViewById(RESID_INVITE_STATUS);

			holder.selected = (CheckBox)row.findViewById(RESID_SELECTED);
			holder.separator = row.findViewById(R.id.staff_list_separator);

			// Only admins with selection enabled see the box; for Professional accounts it is
			// read-only, otherwise the shared listener tracks both state changes and taps.
			if (isSelectedEnabled && profile.isAdmin()) {
				holder.selected.setVisibility(View.VISIBLE);
				if (profile.merchantAccountType == AccountType.Professional) {
					holder.selected.setEnabled(false);
				} else {
					holder.selected.setOnCheckedChangeListener(checkListener);
					holder.selected.setOnClickListener(checkListener);
				}
			} else {
				holder.selected.setVisibility(View.GONE);
			}

			holder.image = (ImageView)row.findViewById(RESID_IMAGE);
			 
			holder.progress = (ProgressBar)row.findViewById(RESID_PROGRESS);

			// make the view clickable
			row.setClickable(true);
			row.setOnClickListener(new StaffClickedHandler());
			row.setTag(holder);
		}

		//Reset the background of the row.
		int color = COLOR_ODD;
		row.setBackgroundColor(color);

		holder.staff = staff;

		// A recycled image view may still have a load pending for the previous staff; cancelling
		// it stops that picture from landing on this row.
		picasso.cancelRequest(holder.image);
		if (staff.hasPicture()) {
			holder.progress.setVisibility(View.VISIBLE);
			final ProgressBar progressCtrl = holder.progress;
			picasso.load(staff.imageRemoteUrl)
				.into(holder.image,new Callback() {
				@Override
				public void onError() {
					// After destroy, picasso is null and the callback leaves the progress bar
					// alone.
					if (picasso == null) return;
					progressCtrl.setVisibility(View.GONE);
				}
				@Override
				public void onSuccess() {
					if (picasso == null) return;
					progressCtrl.setVisibility(View.GONE);
				}
			});
		} else {
			holder.image.setImageResource(R.drawable.pictures_personnel_solo);
			holder.progress.setVisibility(View.GONE);
		}
		
		holder.name.setText(staff.firstName + " " + staff.lastName);
		holder.details.setText(staff.position);
		// The separator is shown only when a position text is present, e.g. an empty position
		// hides it.
		if (holder.details.getText().toString().equals("")) {
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		switch(staff.inviteStatus)
		{
		case ToInvite:
			holder.inviteStatus.setText(R.string.common_invite_status_to_invite);
			holder.inviteStatus.setTextColor(Color.parseColor("#FF0000"));
			break;
		case Invited:
			holder.inviteStatus.setText(R.string.common_invite_status_invited);
			holder.inviteStatus.setTextColor(Color.parseColor("#FFA54F"));
			break;
		// Placed before InviteAccepted, so any unlisted invite status falls through and is shown
		// as an accepted invite.
		default:
		case InviteAccepted:
			holder.inviteStatus.setText(R.string.common_invite_status_uses_eldano);
			holder.inviteStatus.setTextColor(Color.parseColor("#6B8E23"));
			break;		
		}
		switch(staff.status)
		{
		case Offline:
			holder.status.setText(R.string.common_status_offline);
			holder.status.setTextColor(Color.parseColor("#FF0000"));
			break;
		case Online:
			holder.status.setText(R.string.common_status_online);
			holder.status.setTextColor(Color.parseColor("#6B8E23"));
			break;
		case Blocked:
			holder.status.setText(R.string.common_status_blocked);
			holder.status.setTextColor(Color.parseColor("#FF0000"));
			break;
		// Any unlisted status falls through to the Deleted text in black.
		default:
		case Deleted:
			holder.status.setText(R.string.common_status_deleted);
			holder.status.setTextColor(Color.BLACK);
			break;		
		}

		// The tag must be set before setChecked, which can fire the shared listener that reads it.
		holder.selected.setTag(staff);
		switch (selectMode) {
		// With a listener attached, this keeps each bound staff in the checked list.
		case CheckAll:
			holder.selected.setChecked(true);
			break;
		case UncheckAll:
			holder.selected.setChecked(false);
			break;
		// DataSource and Manual both mirror the checked list; the state passed then equals list
		// membership, so the listener changes nothing.
		case DataSource:
			holder.selected.setChecked(isStaffChecked(staff.staffId));
			break;
		// Manual shows the bound staff's state from the checked list.
		default:
			holder.selected.setChecked(isStaffChecked(staff.staffId));
			break;
		}
		
		return row;
	}

	public ArrayList<Staff> getDataSource() {

		return this.listStaff;
	}

	/**
	 * Refills both lists in place and resets the filtered list to everything, so any active filter
	 * text no longer applies until the filter runs again.
	 */
	public void updateDataSet(ArrayList<Staff> staffList) {

		listStaff.clear();
		listStaff.addAll(staffList);
		listStaffFiltered.clear();
		listStaffFiltered.addAll(listStaff);

		boolean hasChanged = false;
		// Prunes checked staff whose id left the data set, e.g. checked ids 3 and 7 with new ids 3
		// and 5 leave only 3; the kept entries stay the earlier Staff instances.
		Iterator<Staff> it = listStaffChecked.iterator();
		while (it.hasNext()) {
			Staff s = it.next();
			boolean hasStaffId = hasStaffWithId(s.staffId);
			if (!hasStaffId) {
				hasChanged = true;
				it.remove();
			}
		}

		if (hasChanged) {
			viewListener.onStaffCheckedListChanged(listStaffChecked);
		}

		notifyDataSetChanged();
	}

	/**
	 * Searches the full list, not the filtered one, so staff hidden by the filter stay checked.
	 */
	private boolean hasStaffWithId(int staffId) {

		boolean hasStaffId = false;
		for (Staff s : listStaff) {
			if (s.staffId == staffId) {
				hasStaffId = true;
				break;
			}
		}
		return hasStaffId;
	}

	@Override
	public int getCount() {

		return listStaffFiltered.size();
	}

	@Override
	public Object getItem(int position) {

		return listStaffFiltered.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The staffId doubles as the row id.
		return listStaffFiltered.get(position).staffId;
	}

	public int getCheckedCount() {

		return listStaffChecked.size();
	}
	
	//************************************************************************************************************************************
	//Other public methods
	//************************************************************************************************************************************

	protected void onFiltered(ArrayList<Staff> filteredResults) {

		// Called from StaffListFilter.publishResults with the list the filter built, which is then
		// displayed as is.
		listStaffFiltered = filteredResults;
		notifyDataSetChanged();
	}
	
	public StaffListFilter getFilter() {

		return filter;
	}

	public void setViewListener(StaffListEvents.FragmentListener viewListener) {

		if (viewListener == null) throw new IllegalArgumentException("Can't set a null ViewListener to the staff list adapter.");		
		this.viewListener = viewListener;
	}

	/**
	 * Checks only currently filtered staff, e.g. filtered ids 1, 2, 3 with 2 already checked adds
	 * 1 and 3 and fires one notification.
	 */
	public void checkAll() {

		selectMode = SelectionMode.CheckAll;
		// As in getView, only live boxes check their staff, and only for the staff the filter shows.
		if (isSelectedEnabled && profile.isAdmin() && profile.merchantAccountType != AccountType.Professional) {
			boolean hasChanged = false;
			for (Staff s : listStaffFiltered) {
				if (!isStaffChecked(s.staffId)) {
					listStaffChecked.add(s);
					hasChanged = true;
				}
			}
			if (hasChanged && viewListener != null) {
				viewListener.onStaffCheckedListChanged(listStaffChecked);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Looks in the full list, so ids of staff the filter hides still resolve.
	 */
	private Staff getStaffById(int staffId) {

		for (Staff s : listStaff) {
			if (s.staffId == staffId) {
				return s;
			}
		}
		return null;
	}

	private boolean isStaffChecked(int staffId) {

		for (Staff s : listStaffChecked) {
			if (staffId == s.staffId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the checked list with the staff for the given ids; unknown ids are skipped, e.g.
	 * ids 4 and 99 with no staff 99 leave only staff 4. No listener call is made here, and a null
	 * list leaves everything unchanged.
	 */
	public void checkAll(ArrayList<Integer> staffIds) {

		if (staffIds == null) {
			Log.e(TAG, "checkAll: Attempting to set an empty data source.");
			return;
		}

		selectMode = SelectionMode.DataSource;
		listStaffChecked.clear();
		for (Integer staffId : staffIds) {
			Staff s = getStaffById(staffId);
			if (s != null) {
				listStaffChecked.add(s);
			}
		}

		notifyDataSetChanged();
	}

	public void uncheckAll() {

		// Clears every checked entry, including those for rows never displayed.
		selectMode = SelectionMode.UncheckAll;
		// The listener is told only when something was actually checked before.
		if (!listStaffChecked.isEmpty()) {
			listStaffChecked.clear();
			if (viewListener != null) {
				viewListener.onStaffCheckedListChanged(listStaffChecked);
			}
		}
		notifyDataSetChanged();
	}

	public void setEnabled(boolean isEnabled) {

		this.isEnabled = isEnabled;
	}

	/**
	 * Returns the live list, so changes made by the caller change the adapter's checked state
	 * directly.
	 */
	public ArrayList<Staff> getCheckedList() {

		return this.listStaffChecked;
	}

	/**
	 * Clears all lists and drops the filter's back reference, so a filter result published
	 * afterwards is ignored.
	 */
	public void destroy() {

		profile = null;
		picasso = null;
		listStaff.clear();
		listStaffFiltered.clear();
		listStaffChecked.clear();
		filter.destroy();
		filter = null;
		inflater = null;
	}
}
