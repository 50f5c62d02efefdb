/*
 * Shades the child rows of an expandable list in alternating colours and, in checkable mode, shows
 * a checkbox in each child row whose state is stored as "sel" set to "true" or "false" in that
 * child's data map. A running count of checked children moves on each checkbox click and is
 * compared with the total child count to keep an optional check-all box in step;
 * updateCheckedCount recounts from the maps and checkAllItems writes every map. Child data maps
 * are cast to HashMap<String, String>, so they must be of that type.
 */
package com.eldano.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleExpandableListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvenOddSimpleExpandableListAdapter extends SimpleExpandableListAdapter {
	/**
	 * Colours are ARGB ints; odd rows default to fully transparent and even rows to a light
	 * translucent black.
	 */
	private int mOddColor = 0x00000000; // Transparent black
	private int mEvenColor = 0x12000000; // Translucent black
	private int nCheckboxId = 0;
	private boolean bCheckable = false;
	private int nNbChecked = 0;
	private CheckBox chbCheckAll = null;
	
	public EvenOddSimpleExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData,
			int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
            int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
	}
	
	@Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {		
		View v;
		v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		
		if(v != null) {
			// The checkbox is looked up by the id given to setCheckableMode; rows without it only
			// get shading.
			CheckBox chb = (CheckBox) v.findViewById(nCheckboxId);
			if (chb != null) {
				if (bCheckable) {
					chb.setVisibility(CheckBox.VISIBLE);
					HashMap<String,String> hm = (HashMap<String,String>) getChild(groupPosition, childPosition);
					if (hm.containsKey("sel") && hm.get("sel").equals("true")) {
						chb.setChecked(true);						
					} else {
						chb.setChecked(false);
					}
					// The positions ride on the view's tag so the one shared click listener can
					// find the row's map, and recycled views are retagged on each bind.
					chb.setTag(new int[] {groupPosition, childPosition});
					chb.setOnClickListener(clCheckbox);
				} else {
					chb.setVisibility(CheckBox.INVISIBLE);
				}
			}
			
	    	// Parity restarts in each group: child 0 gives (0+1)%2 == 1 and gets the odd colour,
	    	// child 1 the even one.
	    	if ((((childPosition + 1) % 2) == 1)) {
	    		v.setBackgroundColor(mOddColor);
	    	} else {
	    		v.setBackgroundColor(mEvenColor);
	    	}
		}
		
		return v;
    }
	
	private View.OnClickListener clCheckbox = new View.OnClickListener() {
		public void onClick(View v) {
			int groupPosition = ((int[]) v.getTag())[0];
			int childPosition = ((int[]) v.getTag())[1];
			HashMap<String,String> hm = (HashMap<String,String>) getChild(groupPosition, childPosition);
			// By the time onClick runs the box has already toggled, so isChecked is the new state
			// and the count moves by one accordingly.
			if (((CheckBox) v).isChecked()) {
				hm.put("sel", "true");
				nNbChecked++;
			} else {
				hm.put("sel", "false");
				nNbChecked--;
			}
			syncCheckAllState();
		}
	};
	
	/**
	 * Total children over all groups, compared against the checked count.
	 */
	private int getChildrenCount() {
		int nb = 0;
		
		for (int i = 0 ; i < getGroupCount() ; i++) {
			nb += getChildrenCount(i);
		}
		
		return nb;
	}
	
	private void syncCheckAllState() {
		if (chbCheckAll != null) {
			// The check-all box is ticked only when at least one child exists and every child is
			// counted as checked.
			if ((nNbChecked > 0) && (nNbChecked == getChildrenCount())) {
				chbCheckAll.setChecked(true);
			} else {
				chbCheckAll.setChecked(false);
			}
		}
	}
	
	public void setOddColor(int col) {
		mOddColor = col;
	}
	
	public void setEvenColor(int col) {
		mEvenColor = col;
	}
	
	public void setCheckableMode(boolean checkable, int checkboxId, CheckBox checkAllBox) {
		bCheckable = checkable;
		nCheckboxId = checkboxId;
		chbCheckAll = checkAllBox;
		if (checkAllBox != null) {
			chbCheckAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking with no children leaves it unticked; checkAllItems updates the maps
					// and the count, and the box is then set explicitly.
					if (((CheckBox) v).isChecked() && (getChildrenCount() > 0)) {
						checkAllItems(true);
						chbCheckAll.setChecked(true);
					} else { 
						checkAllItems(false);
						chbCheckAll.setChecked(false);
					}
				}			
			});
		}
		// Rebinds visible rows so checkboxes appear or hide for the new mode.
		notifyDataSetChanged();
	}
	
	public boolean getCheckableMode() {
		return bCheckable;
	}
	
	public int getCheckedCount() {
		return nNbChecked;
	}
	
	/**
	 * Recounts from the maps, letting the count catch up when they change outside the adapter's
	 * own click handling.
	 */
	public void updateCheckedCount() {
		int nb = 0;
		
		for (int i = 0 ; i < getGroupCount() ; i++) {
			for (int j = 0 ; j < getChildrenCount(i) ; j++) {
				HashMap<String,String> hm = (HashMap<String,String>) getChild(i, j);
				if (hm.containsKey("sel") && hm.get("sel").equals("true")) {
					nb++;
				}
			}
		}
		
		nNbChecked = nb;
		syncCheckAllState();
	}
	
	public void checkAllItems(boolean check) {
		int nb = 0;
		
		for (int i = 0; i < getGroupCount(); i++) {
			for (int j = 0 ; j < getChildrenCount(i) ; j++) {
				HashMap<String,String> hm = (HashMap<String,String>) getChild(i, j);
				nb++;
				if (check) {
					hm.put("sel", "true");
				} else {
					hm.put("sel", "false");
				}
			}
		}
		
		notifyDataSetChanged();
		// The count becomes the total child count when checking and 0 when clearing; the check-all
		// box is not touched here.
		if (!check) nb = 0;
		nNbChecked = nb;
	}
}
