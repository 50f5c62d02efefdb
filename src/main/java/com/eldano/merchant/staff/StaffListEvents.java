/*
 * Declares the callbacks StaffListAdapter sends: row clicks, long clicks, and changes to its
 * checked staff list.
 */
package com.eldano.merchant.staff;

import com.eldano.model.Staff;

import java.util.ArrayList;

public class StaffListEvents {

	public interface FragmentListener {

		void onStaffClicked(Staff selectedStaff);
		void onStaffLongClicked(Staff selectedStaff);
		void onStaffCheckedListChanged(ArrayList<Staff> checkedStaffList);
	}
}
