/*
 * Shows a dialog listing the session's staff, minus the profile's admin, and reports the tapped
 * member to an optional listener. onCreateDialog copies the provider's staff list, drops the
 * admin, wraps the copy in a StaffListAdapter and registers this fragment as its view listener, so
 * taps come back through onStaffClicked. Typing in the search box feeds the adapter's filter.
 * Title and listener must be set before the dialog is created and clicked, since they are only
 * read at those moments.
 */
package com.eldano.merchant.staff;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Profile;
import com.eldano.model.Staff;

import java.util.ArrayList;
import java.util.Iterator;

public class StaffSelectionDialog extends DialogFragment
	implements StaffListEvents.FragmentListener
{
	/**
	 * Log tag; not referenced by the code shown here.
	 */
	private static final String TAG = "StaffSelectionDialog";  
	  
	private StaffProvider staffProvider;
	private RelativeLayout mainLayout;
	
	private EditText txtStaffs;
	
	private ListView listViewStaffs;
	
	private StaffListAdapter listAdapterStaffs;
	
	/**
	 * Optional receiver of the chosen staff; when null, a tap only closes the dialog.
	 */
	private DialogListener dialogListener;
	
	/**
	 * Read once in onCreateDialog, so setTitleStringId only affects dialogs not yet created.
	 */
	private int titleStringId = R.string.staff_list_dialog_title;

	public interface DialogListener
	{
		public void onStaffSelected(Staff staffSelected);
	}
	
	@Override
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{  
		EldanoApp eldanoApp = (EldanoApp) getActivity().getApplication();
		// The provider's list is only read here; the dialog works on a copy built below.
		this.staffProvider = eldanoApp.getDataProvider().getStaff();
    	
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.staff_selection_dialog, null);
        
        this.txtStaffs = (EditText) mainLayout.findViewById(R.id.staff_edit_find);
        // Each keystroke passes the full current text to the adapter's filter, so the list always
        // reflects the whole query, not just the last change.
        this.txtStaffs.addTextChangedListener(new StaffFilterTextChanged());
        
        // Setup the staffs list view.
        this.listViewStaffs = (ListView) mainLayout.findViewById(R.id.staff_list);
		
        //Remove the admin from a copy of the staff list.
        ArrayList<Staff> listStaffButAdmin  = new ArrayList<Staff>(staffProvider.listStaff);
        // The loop stops at the first staff whose id equals the profile's adminId, so a second
        // entry with that id would stay in the list.
        Iterator<Staff> currStaffIter = listStaffButAdmin.iterator();
        Profile p = eldanoApp.getSession().getProfile();
        
        while(currStaffIter.hasNext())
        {
        	Staff staff = currStaffIter.next();
        	if( staff.staffId== p.adminId)
        	{
        		currStaffIter.remove();
        		break;
        	}
        }
		this.listAdapterStaffs = new StaffListAdapter((EldanoApp) getActivity().getApplication(), getActivity().getApplicationContext(), listStaffButAdmin, eldanoApp.getSession().getProfile());
		// Taps in this dialog pick a single staff instead of toggling selection.
		this.listAdapterStaffs.setSelectedEnabled(false);
		this.listViewStaffs.setAdapter(this.listAdapterStaffs);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// On API 11 and up the list is drawn in a software layer instead of through hardware
			// acceleration.
			this.listViewStaffs.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Routes the adapter's click events to onStaffClicked and the other callbacks below.
		this.listAdapterStaffs.setViewListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(this.titleStringId);
		builder.setView(mainLayout);
		
		return builder.create();
	}
	
	@Override
	public void onStaffClicked(Staff staffClicked) 
	{
		// The listener is notified before dismiss, so it receives the staff while the dialog still
		// exists.
		if(dialogListener != null)
		{
			dialogListener.onStaffSelected(staffClicked);
		}
		
		this.dismiss();
	}

	/**
	 * Long clicks and checked-list changes are ignored in this dialog.
	 */
	@Override
	public void onStaffLongClicked(Staff staffLongClicked) {}
	@Override
	public void onStaffCheckedListChanged(ArrayList<Staff> listStaffs) {}
	
	
	public void setDialogListener(DialogListener dialogListener) 
	{
		this.dialogListener = dialogListener;
	}

	public int getTitleStringId() {
		return titleStringId;
	}

	public void setTitleStringId(int titleStringId) {
		this.titleStringId = titleStringId;
	}

    class StaffFilterTextChanged implements TextWatcher
    {
    	@Override
    	public void afterTextChanged(Editable s) {}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) 
    	{
    		// Runs on each edit; the adapter does the matching, so this class holds no filter
    		// state.
    		StaffSelectionDialog.this.listAdapterStaffs.getFilter().filter(s);
    	}
    }
}
