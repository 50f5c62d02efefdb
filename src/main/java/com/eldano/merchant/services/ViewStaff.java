/*
 * Lets the user pick which staff members perform a service, using a checkable, filterable list
 * whose picks are saved or reverted through an action mode. init wires the search box and the list
 * adapter. setService then loads the service's staff ids into the checked list and a saved copy,
 * and it relies on the provider set by init when the staff isn't loaded yet. The first check
 * change reported by the adapter opens the action mode. When that mode ends, onDestroyActionMode
 * either applies the changes and refreshes the saved copy, or restores the checked list from it,
 * depending on the actionModeCancelled flag.
 */
package com.eldano.merchant.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ServiceFragment;
import com.eldano.merchant.Session;
import com.eldano.merchant.staff.StaffListAdapter;
import com.eldano.merchant.staff.StaffListEvents;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.Staff;

import java.util.ArrayList;

public class ViewStaff extends ServiceView {

	@SuppressWarnings("unused")
	private static final String TAG = "ViewServices";

	private EldanoActivity parentActivity;

	private Session session;
	private StaffProvider staffProvider;
	private ServiceProvider serviceProvider;

	private ArrayList<Integer> listStaff;
	/**
	 * Staff ids currently checked in the list; replaced wholesale on each adapter change and
	 * returned live by getSelectedStaff.
	 */
	private ArrayList<Integer> listChecked;
	/**
	 * Ids as last loaded from the service or last saved; this is what listChecked falls back to
	 * when an edit is cancelled.
	 */
	private ArrayList<Integer> listCheckedOriginal;

	private Service currentService;

	private EditText txtStaff;
	private ListView listViewStaff;
	private StaffListAdapter listAdapterStaff;
	private StaffListListener viewEventListener;

	/**
	 * Non-null only while an edit session is open; onDestroyActionMode resets it to null, so it
	 * also tells whether unsaved checks are pending.
	 */
	private ActionMode actionMode;
	/**
	 * Read by onDestroyActionMode to choose between saving and reverting; it must be set before
	 * finish() is called, since finish triggers that callback.
	 */
	private boolean actionModeCancelled;
	private ActionModeHandler actionModeHandler;

	public ViewStaff(Context context) {
		super(context);
		this.createLayout(context);
	}

	public ViewStaff(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.createLayout(context);
	}

	public ViewStaff(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.createLayout(context);
	}

	private void createLayout(Context context) {
		this.listStaff = new ArrayList<Integer>();
		this.listChecked = new ArrayList<Integer>();
		this.listCheckedOriginal = new ArrayList<Integer>();

		this.viewEventListener = new StaffListListener();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean init(EldanoActivity activity) {
		final EldanoApp app = (EldanoApp) activity.getApplication();
		Profile p = app.getSession().getProfile();

		// Without a profile the session is closed and false is returned, so the caller knows none
		// of the fields below were set.
		if (p == null) {
			app.closeSession(activity, true);
			return false;
		}

		this.staffProvider = app.getDataProvider().getStaff();
		this.serviceProvider = app.getDataProvider().getService();
		this.parentActivity = activity;
		this.session = app.getSession();
		this.actionMode = null;
		this.actionModeHandler = new ActionModeHandler();
		this.actionModeCancelled = false;

		this.txtStaff = (EditText) findViewById(R.id.staff_edit_find);
		this.txtStaff.addTextChangedListener(new StaffFilterTextChanged());

		this.listViewStaff = (ListView) findViewById(R.id.staff_list);
		// The adapter shows the provider's staff list, and its check events come back through
		// viewEventListener.
		this.listAdapterStaff = new StaffListAdapter(
				(EldanoApp) activity.getApplication(),
				activity.getApplicationContext(),
				this.staffProvider.listStaff, this.session.getProfile());
		this.listAdapterStaff.setViewListener(this.viewEventListener);
		this.listViewStaff.setAdapter(this.listAdapterStaff);

		// setLayerType exists only from API 11, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.listViewStaff.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		return true;
	}

	@Override
	public void onRestoreState(Bundle b) {
		if (b != null) {
			Service s = b.getParcelable("service");
			this.setService(s);
		}
	}

	@Override
	public void setService(Service s) {
		if (s == null) {
			Log.e(TAG, "setStaff: Attempting to set a null staff.");
			return;
		}

		this.currentService = s;

		// When the service's staff isn't loaded, the provider is asked for it and the checked
		// lists are left as they are; otherwise both lists are reset to the service's ids, e.g.
		// staff [4, 9] makes both lists [4, 9] and checks those rows.
		if (!this.currentService.hasLoadedStaff()) {
			this.serviceProvider.getServiceStaff(this.currentService);
		} else {
			this.listChecked.clear();
			this.listChecked.addAll(this.currentService.getStaff());
			this.listCheckedOriginal.clear();
			this.listCheckedOriginal.addAll(this.currentService.getStaff());

			// The adapter is null until init runs, so checking the rows is skipped then.
			if (this.listAdapterStaff != null) {
				this.listAdapterStaff.checkAll(this.listChecked);
			}
		}
	}

	/**
	 * Returns the live list, not a copy, so later checks change what the caller holds and destroy
	 * empties it.
	 */
	public ArrayList<Integer> getSelectedStaff() {
		return this.listChecked;
	}

	public boolean hasSelectedStaff() {
		return this.listChecked.size() > 0;
	}

	public void onBackPressed() {
		// With no edit session open, back goes to the summary view; otherwise it only cancels the
		// session, which reverts the unsaved checks.
		if (this.actionMode == null) {
			this.viewListener
					.onViewStateChanged(ServiceFragment.ViewState.Summary);
		} else {
			this.actionModeCancelled = true;

			if (this.actionMode != null) {
				this.actionMode.finish();
			}
		}
	}

	/**
	 * Any open edit session is cancelled first so onDestroyActionMode reverts while listChecked
	 * still exists; nulling listChecked before this would break that callback.
	 */
	public void destroy() {
		if (this.actionMode != null) {
			this.actionModeCancelled = true;
			this.actionMode.finish();
		}

		this.session = null;
		this.currentService = null;
		this.staffProvider = null;
		this.serviceProvider = null;

		if (this.listStaff != null) {
			this.listStaff.clear();
			this.listStaff = null;
		}

		if (this.listChecked != null) {
			this.listChecked.clear();
			this.listChecked = null;
		}

		this.txtStaff = null;
		this.listViewStaff = null;

		if (this.listAdapterStaff != null) {
			this.listAdapterStaff.destroy();
			this.listAdapterStaff = null;
		}
		this.viewEventListener = null;
	}

	class StaffListListener implements StaffListEvents.FragmentListener {

		@Override
		public void onStaffClicked(Staff s) {
		}

		@Override
		public void onStaffCheckedListChanged(ArrayList<Staff> checkedList) {
			if (checkedList == null) {
				Log.e(TAG,
						"onServiceCheckedListChanged: The provided list is null; something's very wrong.");
				return;
			}

			// The adapter's full checked list replaces the ids, so an empty list leaves nothing
			// selected.
			ViewStaff.this.listChecked.clear();

			for (Staff s : checkedList) {
				ViewStaff.this.listChecked.add(s.staffId);
			}

			// Only the first change opens the action mode; later changes reuse the one already
			// open.
			if (ViewStaff.this.actionMode == null) {
				ViewStaff.this.actionMode = ViewStaff.this.parentActivity
						.startActionMode(ViewStaff.this.actionModeHandler);
				ViewStaff.this.actionMode.setTitle(R.string.common_menu_save);
			}
		}

		@Override
		public void onStaffLongClicked(Staff s) {
		}
	}

	class StaffFilterTextChanged implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each keystroke refilters the adapter with the whole current text.
			ViewStaff.this.listAdapterStaff.getFilter().filter(s);
		}
	}

	/**
	 * Drives the save/cancel action mode: only the cancel item is handled here, and any other way
	 * the mode ends counts as a save.
	 */
	public class ActionModeHandler implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean eventHandled = true;

			switch (item.getItemId()) {
			case R.id.item_cancel_changes:
				// The flag is set before finish() because finish runs onDestroyActionMode, which
				// reads it.
				ViewStaff.this.actionModeCancelled = true;

				if (ViewStaff.this.actionMode != null) {
					ViewStaff.this.actionMode.finish();
				}

				break;
			default:
				eventHandled = false;
			}

			return eventHandled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.service_action_staff, menu);

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Saving notifies the listener and makes the current picks the new baseline;
			// cancelling copies the baseline back and rechecks the adapter rows to match.
			if (!ViewStaff.this.actionModeCancelled) {
				ViewStaff.this.viewListener.onApplyChanges();

				ViewStaff.this.listCheckedOriginal.clear();
				ViewStaff.this.listCheckedOriginal
						.addAll(ViewStaff.this.listChecked);
			} else {
				ViewStaff.this.listChecked.clear();
				ViewStaff.this.listChecked
						.addAll(ViewStaff.this.listCheckedOriginal);

				if (ViewStaff.this.listAdapterStaff != null) {
					ViewStaff.this.listAdapterStaff
							.checkAll(ViewStaff.this.listChecked);
				}
			}

			// Reset so the next session is a save unless cancelled again, and actionMode is
			// cleared so the next check change opens a new mode.
			ViewStaff.this.actionModeCancelled = false;
			ViewStaff.this.actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu inflated at creation never changes, so false reports that nothing was
			// updated.
			return false;
		}
	}
}
