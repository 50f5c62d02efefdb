package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.eldano.merchant.R;
import com.eldano.merchant.calendar.CalendarEvents.ViewListener;
import com.eldano.merchant.calendar.CalendarModel.AppointmentSpan;
import com.eldano.merchant.calendar.CalendarModel.DayParams;
import com.eldano.merchant.calendar.CalendarModel.Span;
import com.eldano.merchant.calendar.CalendarModel.SpanParams;
import com.eldano.merchant.calendar.CalendarModel.TimeBlockSpan;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.LocationType;
import com.eldano.model.Schedule;
import com.eldano.model.TimeBlock;
import com.eldano.model.TimeBlockStatus;
import com.eldano.utils.DateUtils.DateRange;
import com.eldano.utils.FormatUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DayCanvas extends View implements View.OnClickListener, View.OnLongClickListener {

	private final static String TAG = "WeekCanvas";
	
	private CalendarEvents.ViewListener listenerCalendar;
	
	// Visible canvas date range.
	private DateRange dayRange;
	private SimpleDateFormat dateFormat;

	private Span selectorSpan;
	private DayParams canvasParams;
    private boolean hasSelectorEnabled;
    private boolean selectorDurationEnabled;
    private int selectorDuration;
    private boolean canSelectAppointment;
    private boolean canSelectTimeBlock;

    // Components
	private ArrayList<Span> listUnavailable;
	private ArrayList<TimeBlockSpan> listTimeBlock;
	private ArrayList<AppointmentSpan> listAppointment;
	
	private Drawable bmpSelector;
	private Drawable bmpAvailable;
	private Drawable bmpUnavailable;
	private Drawable bmpBusy;
	private Drawable bmpRequested;
	private Drawable bmpApproved;
	private Drawable bmpOngoing;
	private Drawable bmpClosed;
	private Drawable bmpNoshow;
	private Drawable bmpCancelled;
	private Drawable bmpConflict;
	
	private Paint paintTitle;
	private Paint paintService;
	private Paint paintDate;
	
	public DayCanvas(Context context) {
		super(context);
		createLayout(context);
	}

	public DayCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public DayCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}

    private void createLayout(Context context) {
        // Without this, View skips onDraw for this canvas.
        setWillNotDraw(false);
        // This is needed for onLongClick to be delivered.
        setLongClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);
        
        // date
        dateFormat = new SimpleDateFormat("EEE MMMM d yyyy", FormatUtils.getDisplayLocale());

        listUnavailable = new ArrayList<> ();
        listTimeBlock = new ArrayList<>();
        listAppointment = new ArrayList<>();

        hasSelectorEnabled = true;
        selectorDurationEnabled = false;
        selectorDuration = 0;
        
        canSelectAppointment = true;
        canSelectTimeBlock = true;

        // In-Event selector
        selectorSpan = new Span();
        bmpSelector = getResources().getDrawable(R.drawable.calendar_event_selector);

        // Calendar items
        bmpAvailable = getResources().getDrawable(R.drawable.calendar_event_state_available);
        bmpUnavailable = getResources().getDrawable(R.drawable.calendar_event_state_unavailable);
        bmpBusy = getResources().getDrawable(R.drawable.calendar_event_state_busy);
        bmpRequested = getResources().getDrawable(R.drawable.calendar_event_state_requested);
        bmpApproved = getResources().getDrawable(R.drawable.calendar_event_state_approved);
        bmpOngoing = getResources().getDrawable(R.drawable.calendar_event_state_ongoing);
        bmpClosed = getResources().getDrawable(R.drawable.calendar_event_state_closed);
        bmpNoshow = getResources().getDrawable(R.drawable.calendar_event_state_noshow);
        bmpCancelled = getResources().getDrawable(R.drawable.calendar_event_state_cancelled);
        bmpConflict = getResources().getDrawable(R.drawable.calendar_event_state_conflict);

        paintTitle = new Paint();
        paintTitle.setColor(Color.parseColor("#FF333333"));
        paintTitle.setTextAlign(Paint.Align.LEFT);
        paintTitle.setFakeBoldText(true);
        paintTitle.setAntiAlias(true);

        paintService = new Paint();
        paintService.setColor(Color.parseColor("#FF333333"));
        paintService.setTextAlign(Paint.Align.LEFT);
        paintService.setAntiAlias(true);

        paintDate = new Paint();
        paintDate.setColor(Color.parseColor("#FF333333"));
        paintDate.setTextAlign(Paint.Align.LEFT);
        paintDate.setAntiAlias(true);
	}
    
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The draw order sets the stacking: schedules below time blocks, below appointments, with
		// the selector on top.
		drawSchedules(canvas);
		drawTimeBlocks(canvas);
        drawAppointments(canvas);
        
        // selector
        if(hasSelectorEnabled)
        	bmpSelector.draw(canvas);
	}	

	@Override
    @SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		 
		switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	
	        // ACTION_DOWN falls through to ACTION_MOVE on purpose, so the selector jumps to the
	        // touched cell on the first touch and then follows the finger.
	        case MotionEvent.ACTION_MOVE: {
	        	
	        	Span span = getNearestSpan(event.getX(), event.getY());
	        	if (span != null) {
	        		// getNearestSpan always returns a new Span with its own Rect copy, so
	        		// shortening rect.bottom below never alters the stored appointment, time block
	        		// or grid rects.
	        		selectorSpan = span;

	        		if(selectorDurationEnabled) {
	        			// The height of grid[1] is taken as one hour, and selectorDuration is in
	        			// minutes. For example, with a 120 px hour and a 30 min duration the
	        			// bottom ends 60 px below the top.
	        			int hourHeight = canvasParams.grid[1].height();
	        			selectorSpan.rect.bottom = 
	        					selectorSpan.rect.top + (int) (hourHeight / 60.f * selectorDuration); 
	        		}
	        		
	        		bmpSelector.setBounds(selectorSpan.rect);
	        		invalidate();
	        	}
	        	break;
	        }
	        case MotionEvent.ACTION_UP:
	            break;

	        case MotionEvent.ACTION_CANCEL:
	            break;
	    }
	    
	    // Passing the event to View keeps its click and long-click detection running. Those
	    // callbacks read the selectorSpan set above, so the selector must be updated here before
	    // the click fires.
	    return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View clickedView) {

		if(selectorSpan == null || selectorSpan.type == null)
			return;
		
		switch (selectorSpan.type) {
        case TimeBlock:
        	// The error is only logged, and the listener still receives the null time block.
        	if(selectorSpan.timeBlock == null)
        		Log.e(TAG, "Something went wrong! The span time block is null.");
    	
    		if(listenerCalendar != null)
    			listenerCalendar.onTimeBlockClicked(selectorSpan.timeBlock);
    		break;
        case Appointment:
        	// The error is only logged, and the listener still receives the null appointment.
        	if(selectorSpan.appointment == null)
        		Log.e(TAG, "Something went wrong! The span appointment is null.");
        	
        	if(listenerCalendar != null)
    			listenerCalendar.onAppointmentClicked(selectorSpan.appointment);
        	break;
        default:
        	if(listenerCalendar != null)
    			listenerCalendar.onCalendarClicked(selectorSpan);
        	break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(selectorSpan == null || selectorSpan.type == null)
			return false;

		switch (selectorSpan.type) {
        case TimeBlock:
        	if(selectorSpan.timeBlock == null)
    			Log.e(TAG, "Something went wrong! The span time block is null.");
    	
    		if(listenerCalendar != null)
    			listenerCalendar.onTimeBlockLongClicked(selectorSpan.timeBlock);
    		break;
        case Appointment:
        	if(selectorSpan.appointment == null)
        		Log.e(TAG, "Something went wrong! The span appointment is null.");
        	
        	if(listenerCalendar != null)
    			listenerCalendar.onAppointmentLongClicked(selectorSpan.appointment);
        	break;
        default:
        	if(listenerCalendar != null)
    			listenerCalendar.onCalendarLongClicked(selectorSpan);
        	break;
		}
		// Returning true consumes the long press, so no click follows it. Returning false above
		// lets the normal click go ahead.
		return true;
	}

	
	
	private void drawSchedules(Canvas canvas) {
		for(Span schedule : listUnavailable) {
			
			bmpUnavailable.setBounds(schedule.rect);
			bmpUnavailable.draw(canvas);
		}
	}


	private void drawTimeBlocks(Canvas canvas) {
		for(TimeBlockSpan timeblock : listTimeBlock) {
			
			// Only Free uses the available drawable, and every other status is drawn as busy.
			if(timeblock.status == TimeBlockStatus.Free) {
				bmpAvailable.setBounds(timeblock.rect);
				bmpAvailable.draw(canvas);
			} else {
				bmpBusy.setBounds(timeblock.rect);
				bmpBusy.draw(canvas);
			}
			
			// Text is drawn only for Busy and Free blocks.
			if(timeblock.status != TimeBlockStatus.Busy &&
					timeblock.status != TimeBlockStatus.Free)
				continue;

			// Description
			drawTimeBlocksContent(canvas, timeblock);
		}
	}

	private void drawTimeBlocksContent(Canvas canvas, TimeBlockSpan timeblock) {
		
		String text;

		Rect rectTitle = new Rect();
		paintTitle.setTextSize(18.0f * canvasParams.dip);

	    if(timeblock.status == TimeBlockStatus.Busy)
	    	text = getResources().getString(R.string.timeblock_label_status_busy);
	    else
	    	text = getResources().getString(R.string.timeblock_label_status_available); 
		
		paintTitle.getTextBounds(text, 0, text.length(), rectTitle);
		String textTitle = text;
		
		
		
        Rect rectDescription = new Rect();
        
        String textDescription;
        if (timeblock.timeBlock.description == null)
        	textDescription = "";
        else
        	textDescription = timeblock.timeBlock.description;
        
        // The title and the description are both drawn only when the description is non-empty. A
        // null description counts as empty.
        if( !textDescription.isEmpty()) {
        	// ellipsize the description
			paintService.setTextSize(14f * canvasParams.dip);
			
			String letter = "A";
			paintService.getTextBounds(letter, 0, letter.length(), rectDescription);
			int letterWidth = rectDescription.width();
			// The number of characters that fit is estimated from the width of "A". For example, a
			// 300 px rect and a 15 px letter give 20, capped at the description length.
			int lettersFitTheWidth = Math.min(timeblock.rect.width() / letterWidth, textDescription.length());
			
			text = textDescription;
			paintService.getTextBounds(text, 0, text.length(), rectDescription);
			
			// Truncation happens only when the text is too wide and more than 3 characters fit. It
			// keeps lettersFitTheWidth - 2 characters plus the one appended character, so 20
			// fitting keeps 18.
			if (rectDescription.width() > timeblock.rect.width() &&
					lettersFitTheWidth - 2 > 1)
			{
				// Ellipsis
				textDescription = text.substring(0, lettersFitTheWidth - 2);
				textDescription = textDescription + "\u2026";
			}

			// text Y coordinate
			int PADDING_X = (int) (10.0f * canvasParams.dip);
			int PADDING_Y = (int) (5.0f * canvasParams.dip);
		
			int AVAIL_HEIGHT = timeblock.rect.height();
			
			int NEEDED_HEIGHT = rectTitle.height() + rectDescription.height() + PADDING_Y * 4;
			float txtX;
			float txtY;
			
			txtX = timeblock.rect.left + PADDING_X;
			txtY = timeblock.rect.top + ((AVAIL_HEIGHT - NEEDED_HEIGHT) / 2) + rectTitle.height() + PADDING_Y;
			canvas.drawText(textTitle, txtX, txtY, paintTitle);
			
			txtY += rectDescription.height() + PADDING_Y;
			canvas.drawText(textDescription, txtX, txtY, paintService);
		}
	}

	
	private void drawAppointments(Canvas canvas) {
		for(AppointmentSpan appointment : listAppointment) {
			
		    Drawable bmp = null;
		    
		    // The 'Closed' drawable is used to mark past appointments
		    if(appointment.appointment.isPast()) {
		    	bmp = bmpClosed;
		    } else {
		    	switch (appointment.status) {
		    	case OnGoing:
		    		bmp = bmpOngoing;
					break;
		    	case Closed:
		    		bmp = bmpClosed;
		    		break;
		    	case NoShow:
		    		bmp = bmpNoshow;
		    		break;
		    	case Cancelled:
		    	case ClientCancelled:
		    		bmp = bmpCancelled;
		    		break;
		    	case Requested:
		    	case ClientPending:
		    	case Rescheduled:
		    		bmp = bmpRequested;
		    		break;
		    	case Approved:
		    		bmp = bmpApproved;
		    		break;
	    		case Conflict:
					bmp = bmpConflict;
					break;
				default:
		    		break;
		    	}		    	
		    }
			
			// Statuses with no case here leave bmp null, so neither a background nor text is drawn
			// for them.
			if(bmp != null) {
                bmp.setBounds(appointment.rect);
                bmp.draw(canvas);
			    
				// Description
				drawAppointmentContent(canvas, appointment);
			}
		}
	}
	
	private void drawAppointmentContent(Canvas canvas, AppointmentSpan appointment) {
		
		String text;
		
		// Title (i.e: John Doe)
		Rect rectTitle = new Rect();
		paintTitle.setTextSize(18.0f * canvasParams.dip);
		
		text = appointment.appointment.clientFirstName + " " + appointment.appointment.clientLastName; 
		
		paintTitle.getTextBounds(text, 0, text.length(), rectTitle);
		String textTitle = text;
		
		
		// Service, price and location
		Rect rectService = new Rect();
		paintService.setTextSize(14f * canvasParams.dip);
		
		text = appointment.appointment.serviceName; 
		
		String priceTxt = "";
		// Only an exact zero price shows the free label.
		if(appointment.appointment.price == 0.0f)
			priceTxt = getResources().getString(R.string.common_price_free);
		else {
			NumberFormat formatCurrency = FormatUtils.getCurrencyFormat();
			priceTxt = formatCurrency.format(appointment.appointment.price);
		}
		
		text += " | " + priceTxt;
		if (appointment.appointment.serviceLocation.equals(LocationType.Home)) {
			text += " | " + getResources().getString(R.string.service_option_at_home);
		}
		
		paintService.getTextBounds(text, 0, text.length(), rectService);
		String textService = text;
		
		// Duration and start date
		Rect rectDate = new Rect();
		paintDate.setTextSize(14f * canvasParams.dip);

		text = String.format(FormatUtils.getDisplayLocale(), "%d mins", appointment.appointment.durationTotal);
		
		String textDuration = text;
		
		String textStart = dateFormat.format(appointment.appointment.start);
		
		text = textDuration + " | " + textStart;
		
		paintDate.getTextBounds(text, 0, text.length(), rectDate);
		String textDate = text;
		
		// text Y coordinate
		int PADDING_X = (int) (10.0f * canvasParams.dip);
		int PADDING_Y = (int) (5.0f * canvasParams.dip);
	
		int AVAIL_HEIGHT = appointment.rect.height();
		
		int NEEDED_HEIGHT = rectTitle.height() + rectService.height() + rectDate.height() + PADDING_Y * 4;
		float txtX;
		float txtY;
		
		// ( title / service / duration / date ) fit the rectangle
		if (AVAIL_HEIGHT >= NEEDED_HEIGHT) {			
			txtX = appointment.rect.left + PADDING_X;
			// drawText takes a baseline, so the title height is added after centring. For example,
			// with 200 px available and 100 px needed, the block starts 50 px down.
			txtY = appointment.rect.top + ((AVAIL_HEIGHT - NEEDED_HEIGHT) / 2) + rectTitle.height() + PADDING_Y;
			canvas.drawText(textTitle, txtX, txtY, paintTitle);
			
			txtY += rectService.height() + PADDING_Y;
			canvas.drawText(textService, txtX, txtY, paintService);

			txtY += rectDate.height() + PADDING_Y;
			canvas.drawText(textDate, txtX, txtY, paintDate);
		} else {
			// ( title / service/duration ) fit the rectangle
			// Use the service area to show service and duration
			String durationText = String.format(FormatUtils.getDisplayLocale(), "%d mins", appointment.appointment.durationTotal);
			// The date line is dropped at this level, so the duration moves onto the service line.
			textService += " | " + durationText;
			paintService.getTextBounds(textService, 0, textService.length(), rectService);

			NEEDED_HEIGHT = rectTitle.height() + rectService.height() + PADDING_Y * 3;
			if (AVAIL_HEIGHT >= NEEDED_HEIGHT) {
				txtX = appointment.rect.left + PADDING_X;
				txtY = appointment.rect.top + ((AVAIL_HEIGHT - NEEDED_HEIGHT) / 2) + rectTitle.height() + PADDING_Y;
				canvas.drawText(textTitle, txtX, txtY, paintTitle);
				
				txtY += rectService.height() + PADDING_Y;
				canvas.drawText(textService, txtX, txtY, paintService);
			} else {				
				// ( title ) fit the rectangle
				NEEDED_HEIGHT = rectTitle.height() + PADDING_Y * 2;
				if (AVAIL_HEIGHT >= NEEDED_HEIGHT) {
					txtX = appointment.rect.left + PADDING_X;
					txtY = appointment.rect.top + ((AVAIL_HEIGHT - NEEDED_HEIGHT) / 2) + rectTitle.height() + PADDING_Y;
					canvas.drawText(textTitle, txtX, txtY, paintTitle);
				} else {
					// ( service ) fit the rectangle
					NEEDED_HEIGHT = rectService.height();
					if (AVAIL_HEIGHT >= NEEDED_HEIGHT) {
						txtX = appointment.rect.left + PADDING_X;
						txtY = appointment.rect.top + ((AVAIL_HEIGHT - NEEDED_HEIGHT) / 2) + rectService.height();
						canvas.drawText(textService, txtX, txtY, paintService);
					}
				}
			}
		}
	}
	
	/// Clears the current view content.
	public void clear() {		
		listTimeBlock.clear();
		listAppointment.clear();
		listUnavailable.clear();
		
		invalidate();
	}
	
	/**
	 * Sets the current calendar pixel locations.
	 * @param params Current Calendar pixel location on screen.
	 */
	public void setViewParams(CalendarModel.DayParams params) {
		canvasParams = params;
		invalidate();
	}

	/**
	 * Gets the current pixel locations of the divs.
	 * @return Location params.
	 */
	public DayParams getViewParams() {
		return canvasParams;
	}
	
	/**
	 * Sets the current visible date range.
	 * @param range Start date - End date
	 */
	public void setDateRange(DateRange range) {
		dayRange = range;
	}

    /**
     * Sets the listener to add events to calendar elements.
     * @param listener Listener
     */
	public void setCalendarListener(ViewListener listener) {
		listenerCalendar = listener;
	}
	
	/**
	 * Gets the pixels location of the visible date range.
	 * @param start The starting date.
	 * @param end The ending date.
	 * @return The pixel rect location on screen.
	 */
	public Rect getMeasuredCalendarSpan(Date start, Date end) {		
		// dayRange and canvasParams must be set through setDateRange and setViewParams before any
		// prepare call, since both are dereferenced without checks.
		SpanParams params = new SpanParams(dayRange, start, end);
		
		Rect rect = new Rect(canvasParams.grid[params.hod]);
		int oneHourHeight = rect.height();
		
		// The minute offset scales with hour height. For example, with a 100 px hour and moh 15
		// the top moves down 25 px. When hod is 0 the top comes from grid[1] and no minutes are
		// added.
		if(params.hod != 0)
			rect.top += (int)(oneHourHeight / 60.f * params.moh);
		else {
			// We use the top of the next hour cell box
			// So we can have a normalized starting position
			Rect rHourArea = new Rect(canvasParams.grid[params.hod + 1]);
			
			rect.top = rHourArea.top;
			rect.bottom = rHourArea.bottom;
		}
		
		rect.left -= canvasParams.dip;
		rect.top -= canvasParams.dip;
		// params.duration is multiplied by the hour height, so it counts in hours. For example,
		// 1.5 over a 100 px hour gives 150 px plus one dip. Left and top are also pulled out by
		// one dip.
		rect.bottom = (int) (rect.top + oneHourHeight * params.duration + canvasParams.dip);

		return rect;
	}
	
	/** 
	 * Computes the rect area of the current position.
	 * Logic:
	 * 		A hour box has 4 quarter boxes.
	 * 		We check each quarter box if it contains the normalized position.
	 * 		If yes we start drawing from that point of origin.
	 * @param normalizedX
	 * @param normalizedY
	 * @param hod
	 * @param gridArea
	 * @return The rect area of the current position.
	 */
	private Rect getSelectorRect(int normalizedX, int normalizedY, int hod, Rect gridArea) {

		int eventHeight = gridArea.height();
		
		// Each hour cell is split into 4 equal quarters. For example, a 100 px cell gives 25 px
		// quarters, and a touch 60 px below the top falls in quarter 2, which gives a
		// one-hour-tall rect starting 50 px below the cell top. With integer division the leftover
		// rows at the bottom (3 px for a 103 px cell) belong to no quarter, so null is returned.
		int quarterHeight = eventHeight / 4;
		
		Rect rectEvent = null;

		// Check Quarters
		for(int hourQuarter = 0; hourQuarter < 4; hourQuarter++) {
			Rect rectQuarter = new Rect(gridArea.left, 
										gridArea.top + hourQuarter * quarterHeight, 
										gridArea.right,
										gridArea.top + hourQuarter * quarterHeight + quarterHeight);

			// Contains position
			if(rectQuarter.contains(normalizedX, normalizedY)) {
				// The quarters do not overlap and Rect.contains excludes the bottom edge, so at
				// most one quarter matches.
				rectEvent = new Rect(gridArea.left, rectQuarter.top, gridArea.right, rectQuarter.top + eventHeight);
			}
		}
		return rectEvent;
	}
	
	/**
	 * Constructs(computes) the pixels span that matches the currently visible calendar elements.
	 * @param x The X position.
	 * @param y The Y position.
	 * @return The span on screen.
	 */
	private Span getNearestSpan(float x, float y) {
		
		int normalizedX = (int)x;
		int normalizedY = (int)y;
		Rect rectEvent;
		
		// Create search result
		Span span = new Span();

		// Use or not the appointment item
		if (canSelectAppointment) {
			// Appointments
			for (AppointmentSpan appointment : listAppointment) {
				if (appointment.rect.contains(normalizedX, normalizedY)) {
					// Selected appointment
					span.type = Span.Type.Appointment;
					span.rect = new Rect(appointment.rect);
					span.appointment = appointment.appointment;
					return span;
				}
			}
		}

		// Use or not the time block item
		if (canSelectTimeBlock) {
			// Timeblocks
			for (TimeBlockSpan timeblock : listTimeBlock) {
				if (timeblock.rect.contains(normalizedX, normalizedY)) {
					// Selected time block
					span.type = Span.Type.TimeBlock;
					span.rect = new Rect(timeblock.rect);
					span.timeBlock = timeblock.timeBlock;
					return span;
				}
			}
		}

		// Grid
		for (int i = 1; i < 25; i++) {
			Rect rect = canvasParams.grid[i];
			if (rect.contains(normalizedX, normalizedY)) {
				// Selected hour cell
				span.type = Span.Type.Unavailable;

				rectEvent = getSelectorRect(normalizedX, normalizedY, i, rect);

				// None
				if (rectEvent == null)
					rectEvent = new Rect(rect);

				span.rect = rectEvent;
				// Cell i is passed as hour i - 1, and getHourRangeFromPosition maps it back
				// through grid[hod + 1] to the same cell.
				span.range = getHourRangeFromPosition(i - 1, rectEvent);
				return span;
			}
		}
		return null;
	}
	
	
	/**
	 * Creates the schedule items on current calendar view.
	 * @param list A list of Schedules
	 */
	public void prepareSchedule(ArrayList<Schedule> list) {
		
		listUnavailable.clear();
		
		for(Schedule schedule : list) {
			
			// create span
			Span span = new Span();			

			span.rect = getMeasuredCalendarSpan(schedule.start, schedule.end);
			span.schedule = schedule;
			
			listUnavailable.add(span);
		}
		
		// The selector moves to the first hour cell that intersects no schedule span, or null when
		// every cell does. Rect.intersects ignores rects that only share an edge. The selector
		// drawable bounds are not changed here.
		selectorSpan.rect = getFirstAvailableHourRect();
		
		invalidate();
	}
	
	/**
	 * Creates the time block items on current calendar view.
	 * @param list A list of Time Blocks
	 */
	public void prepareTimeBlock(ArrayList<TimeBlock> list) {
		
		listTimeBlock.clear();
		
		for(TimeBlock timeblock : list) {
			
			// Only the start is checked, so a block that starts in range is kept even if it ends
			// after dayRange.end.
			if(!canShowTimeBlock(timeblock))
				continue;
			
			// create span
			TimeBlockSpan span = new TimeBlockSpan();
			span.status = timeblock.status;
			span.rect = getMeasuredCalendarSpan(timeblock.start, timeblock.end);
			
			span.timeBlock = timeblock;
			
			
			listTimeBlock.add(span);
		}
		
		invalidate();
	}
	
	/**
	 *	Checks if the provided time block should be visible on current view.
	 *	Only the start date is checked against the visible range.
	 * @param timeBlock Timeblock entity
	 * @return True if the Timeblock starts within the visible date range. 
	 */
	public boolean canShowTimeBlock(TimeBlock timeBlock) {		
		if(timeBlock == null)
			return false;

		// Check day range
		if(	timeBlock.start.before(dayRange.start) || 
			timeBlock.start.after(dayRange.end))
			return false;
		
		return true;
	}
	
	
	/**
	 * Checks if the provided appointment should be visible on current view.
	 * @param appointment Appointment entity
	 * @return True if the Appointment satisfies the business rules.
	 */
	public boolean canShowAppointment(Appointment appointment) {		
		if(appointment == null)
			return false;
		
		// Check status (Dismissed)
		switch(appointment.appointmentStatus) {
		case Error:
		case Deleted:
		case Cancelled:
		case ClientCancelled:
			return false;
		}

		// Check day range
		if(	appointment.start.before(dayRange.start) || 
			appointment.start.after(dayRange.end))
			return false;
		
		return true;
	}
	
	/**
	 * Creates the appointment items on current calendar view.
	 * @param list A list of Appointments
	 */
	public void prepareAppointment(ArrayList<Appointment> list) {

		listAppointment.clear();
		
		for(Appointment appointment : list) {
			
			if(!canShowAppointment(appointment))
				continue;
			
			// create span
			AppointmentSpan span = new AppointmentSpan();
			span.status = appointment.appointmentStatus;
			span.rect = getMeasuredCalendarSpan(appointment.start, appointment.end);
			span.appointment = appointment;
			
			listAppointment.add(span);
		}
		
		invalidate();
	}
	
	/**
	 * Checks that the provided rect does not intersect any unavailable span.
	 * @param rect A Rect
	 * @return True if the hour is available.
	 */
	private boolean isAvailableRect(Rect rect) {
		
		for(Span span : listUnavailable) {			
			if(Rect.intersects(span.rect, rect))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Gets the first available div.
	 * @return The rect of the available hour
	 */
	private final Rect getFirstAvailableHourRect() {
		Rect rect;
		
		for(int i = 1; i < 25; i++) {
			Rect r = canvasParams.grid[i];
			if(isAvailableRect(r)) {
				rect = new Rect(r);
				return rect;
			}
		}
		return null;
	}
	
	/**
	 * Computes the date range of a div within the visible date range.
	 * @param hod The number of the div (24 mode).
	 * @param gridArea The rect of the div.
	 * @return A date range. 
	 */
	private DateRange getHourRangeFromPosition(int hod, Rect gridArea) {

		
		if (dayRange == null)
			return null;

		if (hod < 0 || 24 < hod)
			throw new IllegalArgumentException("The provided hour of the day must be within the 24 range.");

		DateRange range = new DateRange();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dayRange.start);
		
		Rect hourArea = canvasParams.grid[hod + 1];
		
		// Uses event area instead of hour area
		float eventHeight = gridArea.height();
		
		int hourOffset = gridArea.top - hourArea.top;
		
		// The minutes come from how far the event rect sits below the cell top. For example, an
		// offset of 50 px in a 100 px event gives 30 minutes. The resulting range is always one
		// hour long, on the date of dayRange.start.
		int minutesOfHour = (int) (hourOffset * 60 / eventHeight);
        
        calendar.set(Calendar.HOUR_OF_DAY, hod);
        calendar.set(Calendar.MINUTE, minutesOfHour);
        range.start = calendar.getTime();
        
        calendar.add(Calendar.HOUR, 1);
        range.end = calendar.getTime();
        
        return range;
	}

	public void enableSelector(boolean enable) {
		hasSelectorEnabled = enable;
	}

	/**
	 * A zero duration is ignored. Nothing in this class turns selectorDurationEnabled off again.
	 */
	public void enableSelectorDuration(int duration) {
		// Unit: Minutes

		if(duration == 0)
			return;
		
		selectorDurationEnabled = true;
		selectorDuration = duration;
	}

	public void canSelectAppointment(boolean selectAppointment) {
		canSelectAppointment = selectAppointment;
	}

	public	void canSelectTimeBlock(boolean selectTimeBlock) {
		canSelectTimeBlock = selectTimeBlock;
	}

	/**
	 * After this, drawing, touching or any prepare call dereferences null fields. Clicks are
	 * ignored because onClick checks selectorSpan for null.
	 */
	public void destroy() {
    	
    	dayRange = null;
    	selectorSpan = null;
    	canvasParams = null;		
		
		listUnavailable = null;
		listTimeBlock = null;
		listAppointment = null;
		
		dateFormat = null;
		bmpSelector = null;
		bmpUnavailable = null;
		bmpAvailable = null;
		bmpBusy = null;
		bmpRequested = null;
		bmpApproved = null;
		bmpOngoing = null;
		bmpClosed = null;
		bmpNoshow = null;
		bmpCancelled = null;
		bmpConflict = null;
		
		paintTitle = null;
		paintService = null;
		paintDate = null;
		listenerCalendar = null;
	}
}
