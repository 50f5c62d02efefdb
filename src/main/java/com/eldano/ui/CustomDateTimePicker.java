/*
 * Shows a picker made of month, day, hour and minute ListViews inside a LinearLayout, and shows or
 * hides its inflated layout rather than itself. Each list has two blank rows at both ends, so
 * setSelection(k) brings list entry k+2 to child index 2, the row that is read as chosen. Callers
 * load a value through setDateTime. When a user scroll stops, the scroll listener snaps the list
 * to a whole row. OK copies the rows at child index 2 into the nCur fields, and getDateTime turns
 * those fields into a Date through the shared Calendar cal, which updMonths and setMonth also move
 * while they build rows. The registered listener is called on both OK and Cancel.
 */
package com.eldano.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.eldano.merchant.R;
import com.eldano.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CustomDateTimePicker extends LinearLayout  {

    /**
     * Values for nMode; in DM_DATE, setMode hides the hour and minute lists and the OK handler
     * skips reading them.
     */
    public static final int DM_DATETIME = 0;     // Regular. Date & time selector
	public static final int DM_DATE = 1;         // Date selector only
	
	/**
	 * -1 matches no month index, so the first setMonth call always builds the day list.
	 */
	private int nCurMonth = -1;
	/**
	 * Last picked or set values; getDateTime combines them, and setMonth clamps nCurDay to the new
	 * month's length.
	 */
	private int nCurDay, nCurHour=0, nCurMin=0, nCurYear;
	
	/**
	 * Caller's listener, called after both OK and Cancel with the tapped button as the view.
	 */
	private OnClickListener clClick = null;
	
	/**
	 * Set by the touch and fling scroll states and cleared at idle, so the snap runs only after
	 * one of those scrolls.
	 */
	boolean bScrolling = false;
	
	private ListView lvHours, lvMins, lvMonths, lvDays;
    private SimpleAdapter laHours, laMins, laMonths, laDays;
    private ArrayList<HashMap<String, Object>> listHours, listMins, listMonths, listDays;
    private Calendar cal;     
    /**
     * Minute step: updMins lists 00, 05, ... 55 for 5, and setDateTime divides by it to find the
     * minute row.
     */
    private int nMinInc = 5; 
    private View mPickerView;
    public int nMode = DM_DATETIME;
    /**
     * Blank rows at each end of every list; the snap limit subtracts it from the list size.
     */
    private final int nEmptyRows = 2;
    /**
     * Optional view shown while the picker is visible; tapping it acts as Cancel.
     */
    private View mDisabledTitleUI = null;
    
    @SuppressLint("InflateParams")
	public CustomDateTimePicker(Context context) {
        super(context);
        
        mPickerView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.datetime_picker, null);
		
        // Month and day lists use the small row layout and hour and minute lists the big one; each
        // shows its "name" key in one label.
        lvMonths = (ListView) mPickerView.findViewById(R.id.lv_month); 
		listMonths = new ArrayList<HashMap<String, Object>>();
		laMonths = new SimpleAdapter(context, listMonths,
				R.layout.dt_picker_small, new String[] { "name" },
				new int[] { R.id.lbl_picker_line1 });
		lvMonths.setAdapter(laMonths);
		lvMonths.setOnScrollListener(scrollListener);

		lvDays = (ListView) mPickerView.findViewById(R.id.lv_dom); 
		listDays = new ArrayList<HashMap<String, Object>>();
		laDays = new SimpleAdapter(context, listDays,
				R.layout.dt_picker_small, new String[] { "name" },
				new int[] { R.id.lbl_picker_line1 });
		lvDays.setAdapter(laDays);
		lvDays.setOnScrollListener(scrollListener);
        
		lvHours = (ListView) mPickerView.findViewById(R.id.lv_hour); 
		listHours = new ArrayList<HashMap<String, Object>>();
		laHours = new SimpleAdapter(context, listHours,
				R.layout.dt_picker_big, new String[] { "name" },
				new int[] { R.id.lbl_picker_line1 });
		lvHours.setAdapter(laHours);
		lvHours.setOnScrollListener(scrollListener);
		
        lvMins = (ListView) mPickerView.findViewById(R.id.lv_min); 
		listMins = new ArrayList<HashMap<String, Object>>();
		laMins = new SimpleAdapter(context, listMins,
				R.layout.dt_picker_big, new String[] { "name" },
				new int[] { R.id.lbl_picker_line1 });
		lvMins.setAdapter(laMins);
		lvMins.setOnScrollListener(scrollListener);
		
		// Hours are two blanks, "0h" to "23h", then two blanks, 28 rows, so hour h sits at index
		// h+2.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("name", "");
		listHours.add(hm); listHours.add(hm);
		for (int i=0; i<24; i++) {
			HashMap<String, Object> hm1 = new HashMap<String, Object>();
			hm1.put("name", Integer.toString(i)+"h");
			listHours.add(hm1);
		}
		hm = new HashMap<String, Object>();
		hm.put("name", "");
		listHours.add(hm); listHours.add(hm);
		
		laHours.notifyDataSetChanged();
		
		updMins(nMinInc);

		cal = Calendar.getInstance();

	    // Month rows are centred on now; the day list stays empty until setMonth runs.
	    updMonths(cal.getTime());
	    
		// Goes through the override below, so only the inflated layout is hidden; listener fields
		// are initialized before this constructor body runs.
		setVisibility(INVISIBLE);

		CustomDateTimePicker.this.addView(mPickerView);

		View t = mPickerView.findViewById(R.id.btn_ok);

        t.setOnClickListener(clOk);

		t = mPickerView.findViewById(R.id.btn_cancel);
		t.setOnClickListener(clCancel);
    }		
	
	/**
	 * When a user scroll stops, snaps the list to a whole row; for month and day lists it also
	 * stores the value now at child index 2.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		
			switch(scrollState){		
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				if (bScrolling) {

					RelativeLayout item = (RelativeLayout)view.getChildAt(0);

					   int top = Math.abs(item.getTop());
					   int bottom = Math.abs(item.getBottom());
					   
					   int pos;
					   
					   // Example: first child top -30, bottom 20; 30 >= 20 means more than half is
					   // hidden, so the snap goes to the next position.
					   if (top >= bottom) {					  
					       // above half
					       // handle to bottom
					       pos = view.getFirstVisiblePosition()+1;
					   } else {
					       // below half
					       // handle to top
						   pos = view.getFirstVisiblePosition();
					   }	
					   
					   switch (view.getId()) {
					   case R.id.lv_month:
						   // For 28 month rows lmax is 23, which puts the last month, index 25, at
						   // child 2; a larger pos is pulled back by one.
						   int lmax = listMonths.size() - nEmptyRows - 3;
						   if (pos > lmax) pos--;
						   // pos+2 is the row at child index 2 after setSelection(pos); a new
						   // month or year rebuilds the day list.
						   setMonth((Integer) listMonths.get(pos+2).get("month"), (Integer) listMonths.get(pos+2).get("year"));
					   }
					   
					   switch (view.getId()) {
					   case R.id.lv_dom:
						   int lmax = listDays.size() - nEmptyRows - 3;
						   if (pos > lmax) pos--; 
						   nCurDay = (Integer) listDays.get(pos+2).get("day");
					   }
								   
					   // Hour and minute lists are only clamped here; the OK handler reads their
					   // values.
					   switch (view.getId()) {
					   case R.id.lv_hour:
						   int lmax = listHours.size() - nEmptyRows - 3;
						   if (pos > lmax) pos--; 
					   }
					   
					   switch (view.getId()) {
					   case R.id.lv_min:
						   int lmax = listMins.size() - nEmptyRows - 3;
						   if (pos > lmax) pos--; 
					   }
	

					   ((ListView)view).setSelection(pos);

				}
				
				bScrolling = false;
				break;			
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				bScrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				bScrolling = true;				
				break;
			

			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}

	};
	
	/**
	 * Hides the picker and leaves the stored values as they were.
	 */
	private OnClickListener clCancel = new View.OnClickListener() {
		public void onClick(View v) {
			setVisibility(INVISIBLE);
			if (clClick != null) clClick.onClick(v);			
		}
	};
	
	private OnClickListener clOk = new View.OnClickListener() {
		public void onClick(View v) {

		    // Takes the adapter position of child 2 in each list to look up its backing row.
		    int pos = lvMonths.getPositionForView(lvMonths.getChildAt(2));
		    nCurMonth = (int) listMonths.get(pos).get("month");
		    
		    pos = lvDays.getPositionForView(lvDays.getChildAt(2));
		    nCurDay = (int) listDays.get(pos).get("day");
			
		    if (nMode == DM_DATETIME) {
			    // Subtracting the two leading blanks turns the position into the hour, e.g.
			    // position 16 gives 14.
			    nCurHour = lvHours.getPositionForView(lvHours.getChildAt(2)) - 2;
			    pos = lvMins.getPositionForView(lvMins.getChildAt(2));
			    // Minute comes from the zero-padded label, "05" parsing to 5.
			    nCurMin = Integer.parseInt(listMins.get(pos).get("name").toString());
		    }
		    
			setVisibility(INVISIBLE);
			if (clClick != null) clClick.onClick(v);
		}
	};
	
	public Date getDateTime() {
		
		// Month is 0-based as Calendar expects, and seconds are set to zero.
		cal.set(nCurYear, nCurMonth, nCurDay, nCurHour, nCurMin, 0);

		return cal.getTime();
	}

	public void setClickListener(OnClickListener cl) {
		clClick = cl;
	}

	public void setDateTime(Date d) {
		updMonths(d);
		// updMonths left cal eighteen months after d's month, so it is reset here before its
		// fields are read.
		cal.setTime(d);
		setDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	/**
	 * m is a 0-based Calendar month. Example: h=14, i=37, step 5 gives setSelection(14), which
	 * shows "14h", and setSelection(7), which shows "35", so minutes round down to the step.
	 */
	public void setDateTime(int y, int m, int d, int h, int i) {

		nCurDay = d;
		nCurHour = h;
		nCurMin = i;
		setMonth(m, y);

		if (nMode == DM_DATETIME) {
			lvHours.setSelection(h);
			lvMins.setSelection(i/nMinInc);
		}

	}
	
	/**
	 * Rebuilds the day list only for a new month or year, then scrolls nCurDay to child index 2.
	 */
	private void setMonth(int nMonth, int nYear) {
		if (nMonth != nCurMonth || nYear != nCurYear) {
		
		    SimpleDateFormat dateFormatDay = new SimpleDateFormat("E dd", FormatUtils.getDisplayLocale());
	
		    listDays.clear();
		    
		    // cal starts on the 1st and advances a day per row, so each "E dd" label carries the
		    // right weekday.
		    cal.set(nYear, nMonth, 1);
	
		    int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	
		    HashMap<String, Object> hm = new HashMap<String, Object>();
		    hm.put("name", "");
		    listDays.add(hm); listDays.add(hm);
		    for (int i=1; i<=max; i++) {
	    	
		    	Date displayDate = cal.getTime();
		    
		    	HashMap<String, Object> hm1 = new HashMap<String, Object>();
		    	hm1.put("name", dateFormatDay.format(displayDate));
		    	hm1.put("day",  i);
		    	listDays.add(hm1);	     
		    	cal.add(Calendar.DATE, 1);
		    }
		    hm = new HashMap<String, Object>();
		    hm.put("name", "");
		    listDays.add(hm); listDays.add(hm);

		    laDays.notifyDataSetChanged();		

		    // keep the current day within the new month
		    if (nCurDay > max) nCurDay = max;

		    nCurMonth = nMonth;
		    nCurYear = nYear;		
		}
		
		// Day d sits at index d+1, so setSelection(d-1) puts it at child 2.
		final int selectedDayIndex = nCurDay - 1;

	    lvDays.setSelection(selectedDayIndex);
	    // The posted call sets the selection again on a later pass of the UI thread, after the
	    // list has handled the data change.
	    lvDays.post(new Runnable() {
	        @Override public void run() {
	            lvDays.setSelection(selectedDayIndex);
	        }
	    }); 	        
	}


    /**
     * Builds 24 month rows, from six months before dStart to seventeen after, each holding its
     * 0-based "month" and "year".
     */
    private void updMonths(Date dStart) {
	   HashMap<String, Object> hm = new HashMap<String, Object>();
	   
	   cal.setTime(dStart);
	   
	   cal.add(Calendar.MONTH, -   6);
	   
	    
	   SimpleDateFormat dateFormatMonth = new SimpleDateFormat("yyyy MMM", FormatUtils.getDisplayLocale());
	   
	   listMonths.clear();
	   hm = new HashMap<String, Object>();
	   hm.put("name", "");
	   listMonths.add(hm); listMonths.add(hm);
	   for (int i=0; i<24; i++) {    	    	
	     Date displayDate = cal.getTime();
	     int m = cal.get(Calendar.MONTH);
	     int y = cal.get(Calendar.YEAR);
		    	     
	     HashMap<String, Object> hm1 = new HashMap<String, Object>();
	     hm1.put("name", dateFormatMonth.format(displayDate));
         hm1.put("month", m);
         hm1.put("year", y);		        
         listMonths.add(hm1);
	      
         cal.add(Calendar.MONTH, 1);
       }
	   
	   hm = new HashMap<String, Object>();
	   hm.put("name", "");
	   listMonths.add(hm); listMonths.add(hm);
      
	    laMonths.notifyDataSetChanged();
    	    
	    // Position 6 puts index 8 at child 2, which is dStart's month.
	    lvMonths.setSelection(6);
	    lvMonths.post(new Runnable() {
	        @Override public void run() {
	            lvMonths.setSelection(6);
	        }
	    }); 
    }
    
	 
    /**
     * Rebuilds minutes from 0 up to 59 in steps of nInc; for example, 15 gives 00, 15, 30, 45.
     */
    private void updMins(int nInc) {
    	listMins.clear();
    	HashMap<String, Object> hm = new HashMap<String, Object>();
    	hm.put("name", "");
    	listMins.add(hm); listMins.add(hm);
    	for (int i=0; i<60; i+=nInc) {
    	  HashMap<String, Object> hm1 = new HashMap<String, Object>();
    	  hm1.put("name", String.format("%02d", i));
      	  hm1.put("min", i);
    	  listMins.add(hm1);
    	}
    	hm = new HashMap<String, Object>();
    	hm.put("name", "");
    	listMins.add(hm); listMins.add(hm);
    	
  	    laMins.notifyDataSetChanged();
    	
    	// Kept so setDateTime maps minutes to rows using the same step.
    	nMinInc = nInc;
    }	
    
    /**
     * Reports the inflated layout's visibility, which setVisibility changes, rather than the
     * LinearLayout's own.
     */
    public int getVisibility() {
    	return mPickerView.getVisibility();
    }
    
    public void setDisableTitleUIView(View v) {
    	mDisabledTitleUI = v;
    }
    
	/**
	 * Does not call the superclass, so only the inflated layout changes visibility.
	 */
	public void setVisibility(int visible) {
		mPickerView.setVisibility(visible);
		if (visible == View.VISIBLE) {
			
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm.isActive()) {
              imm.hideSoftInputFromWindow(mPickerView.getApplicationWindowToken(), 0);
            }
            
            if (nMode == DM_DATE) {
	            View ll = findViewById(R.id.ll_dt_frame);
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll.getLayoutParams();
	            // In date mode the frame shrinks to the month and day list widths plus 13 pixels.
	            params.width = lvMonths.getWidth() + lvDays.getWidth()+13;            
	            ll.setLayoutParams(params); 
            }
            if (mDisabledTitleUI!=null) {
            	mDisabledTitleUI.setVisibility(View.VISIBLE);
            	mDisabledTitleUI.setOnClickListener(clCancel);
            }

		} else {
            // Hides the title view and removes its Cancel handler.
            if (mDisabledTitleUI!=null) {
            	mDisabledTitleUI.setVisibility(View.GONE);
               	mDisabledTitleUI.setOnClickListener(null);
            }
		}
	}

	/**
	 * Only DM_DATE changes views, by hiding the hour and minute lists.
	 */
	public void setMode(int m) {
		nMode = m;
		if (nMode == DM_DATE) {
			lvHours.setVisibility(View.GONE);
		    lvMins.setVisibility(View.GONE);
		}
	}


	/**
	 * Sets whether the month and day lists are clickable; the hour and minute lists are not
	 * touched.
	 */
	public void freezeDate(boolean b) {
	    lvMonths.setClickable(!b);
	    lvDays.setClickable(!b);
    }
}
