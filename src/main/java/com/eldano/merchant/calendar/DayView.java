package com.eldano.merchant.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.R;

/**
 * Layout for DayFragment. Handles the 
 * view parameters and measures so that
 * DayView can draw the correct amount
 * of data for the selected day.
 *
 */
public class DayView extends RelativeLayout {
	/**
	 * Row 0 is the header and rows 1 to 24 are the hours of the day. Each row's grid cell bounds
	 * are copied into viewParams.grid for the canvas.
	 */
	private LinearLayout dayLayout;
	private RelativeLayout[] dayGrid;
	private CalendarModel.DayParams viewParams;
	private CalendarEvents.LayoutListener layoutListener;
	
	/**
	 * Creates a new view with the
	 * provided context.
	 * @see android.view.ViewGroup#ViewGroup()
	 * @param context Context.
	 */
	public DayView(Context context) {
		super(context);
		createLayout(context);
	}
	
	/**
	 * Creates a new view with the
	 * provided context and attribute
	 * set.
	 * @see android.view.ViewGroup#ViewGroup()
	 * @param context Context.
	 */
	public DayView(Context context, AttributeSet attributes) {
		super(context, attributes);
		createLayout(context);
	}
	
	/**
	 * Creates a new view with the
	 * provided context, attribute set,
	 * and style.
	 * @see android.view.ViewGroup#ViewGroup()
	 * @param context Context.
	 */
	public DayView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		createLayout(context);
	}
	
	/**
	 * Initializes the
	 * created view.
	 * @param context
	 */
	private void createLayout(Context context) {
		super.setWillNotDraw(false);
		// 25 slots: one header row plus 24 hour rows.
		dayGrid = new RelativeLayout[25];
		
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		viewParams = new CalendarModel.DayParams();
		viewParams.screenW = metrics.widthPixels;
		viewParams.screenH = metrics.heightPixels;
		viewParams.dip = metrics.density;
		viewParams.dipx = metrics.xdpi;
		viewParams.dipy = metrics.ydpi;
	}
	
	/**
	 * Initialize all the
	 * drawing references.
	 */
	public void init() {
		dayLayout = (LinearLayout)this.findViewById(R.id.view_day_layout);
		String[] HOURS = getResources().getStringArray(R.array.calendar_view_hours_numbers);
		String[] AMPM = getResources().getStringArray(R.array.calendar_view_hours_ampm);
		
		TextView lblNumbers;
		TextView lblAmPm;
		LinearLayout dayRow;
		// Expects at most 25 child rows, one for each dayGrid slot.
		for (int i = 0; i < dayLayout.getChildCount(); i++) {
			dayRow = (LinearLayout)dayLayout.getChildAt(i);
			
			if (i != 0) {
				lblNumbers = (TextView)dayRow.findViewById(R.id.view_row_hours_num);			
				lblNumbers.setText(HOURS[i-1]);
				
				lblAmPm = (TextView)dayRow.findViewById(R.id.view_row_hours_ampm);
				// Row i shows HOURS[i-1]. Rows 1 to 12 get AMPM[0] and rows 13 to 24 get AMPM[1],
				// e.g. i=13 gives 12/12 = 1.
				if ((i-1) / 12 == 0) {
					lblAmPm.setText(AMPM[0]);
				} else {
					lblAmPm.setText(AMPM[1]);
				}
			}
			
			// The second child of each row is the cell whose bounds are measured in onLayout.
			dayGrid[i] = (RelativeLayout)dayRow.getChildAt(1);
		}
	}
	
	/**
	 * When the layout changes, update the screen sizes.
	 * @category android.view.ViewGroup
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewParams.canvasWidth = w;
		viewParams.canvasHeight = h;
	}
	
	/**
	 * @category android.view.ViewGroup
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	
		// The editor preview skips the grid computation and the listener call.
		if (this.isInEditMode()) {
			return;
		}
		
		Rect rect;
		// The header is 45dp in pixels. For example, density 2.0 gives 90.
		final int HEADER_HEIGHT = (int)(45.0F * viewParams.dip);
		
		for (int i = 0; i < 25; i++) {
			rect = viewParams.grid[i];			
			rect.left = dayGrid[i].getLeft();
			rect.right = dayGrid[i].getRight();
			
			if (i == 0) {
				rect.top = dayGrid[i].getTop();
			} else if (i == 1) {
				rect.top = HEADER_HEIGHT;
			} else {
				// A cell's getBottom() is used as the row height. With a bottom of 60 and a 90
				// header, row 3 starts at 60*2+90 = 210 and ends at 270.
				rect.top = (dayGrid[i].getBottom() * (i-1)) + HEADER_HEIGHT;
			}
			
			rect.bottom = rect.top + dayGrid[i].getBottom(); 
		}
		
		if (layoutListener != null) {
			// The listener runs after every layout pass, not only when the size changes.
			layoutListener.onLayoutChanged(this);
		}
	}
	
	/**
	 * Register a layout listener to
	 * catch when the actual layout of
	 * the view changed.
	 * @param listener LayoutListener to catch the change.
	 */
	public void setLayoutListener(CalendarEvents.LayoutListener listener) {
		// A null listener is rejected rather than silently ignored.
		if (listener == null) {
			throw new IllegalArgumentException("Can't provide a null LayoutListener.");
		}
		this.layoutListener = listener;
	}
	
	/**
	 * Return the current view params
	 * @return DayParams
	 */
	public CalendarModel.DayParams getViewParams() {
		return this.viewParams;
	}
	
	/**
	 * Free up layouts and references.
	 */
	public void destroy() {
		// Called from the fragment's onDestroyView. The view keeps no listener or grid references
		// afterward.
		viewParams = null;
		dayLayout = null;
		
		for (int i = 0; i < dayGrid.length; i++) {
			dayGrid[i] = null;
		}
		dayGrid = null;
		
		layoutListener = null;
	}
}
