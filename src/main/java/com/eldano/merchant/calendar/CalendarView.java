/*
 * Serves as a LinearLayout base for calendar screens, recording display metrics, a layout inflater
 * and a Calendar when it is constructed. Both constructors run createLayout, so the SCREEN_
 * fields, the inflater and cal are ready before any subclass code runs. Two static lookups map
 * integer status codes to a block drawable or to localized status text, using the RS_, TB_ and
 * APPT_ constants as their code sets.
 */
package com.eldano.merchant.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.eldano.merchant.R;

import java.util.Calendar;

public class CalendarView extends LinearLayout {
	protected float SCREEN_W;
	protected float SCREEN_H;
	protected float SCREEN_DIP;
	protected float SCREEN_DIPX;
	protected float SCREEN_DIPY;
	
	protected int HOUR_START = 0;
	protected int HOUR_END = 23;
	
	protected LayoutInflater inflater; //layoutXmlInflater
	protected Calendar cal;
	
	public static final int RS_FREE		 =-3;
	public static final int RS_BUSY		 =-4;
	public static final int RS_FULLYBOOKED =-5;
	public static final int RS_SCHEDNOTAVAIL=-6;
	public static final int RS_COMPNOTAVAIL =-7;
	public static final int TB_DELETED 	 =-1;
	public static final int TB_OUTSIDE 	 =-2;
	public static final int TB_FREE		 =0;
	public static final int TB_BUSY		 =1;
	public static final int TB_BOOKED		 =2;
	
	/**
	 * The appointment codes skip 2 through 4, so those values fall to the default text in
	 * getCalBlockTextStatus and keep the row background in getCalBlockDrawable.
	 */
	public static final int APPT_REQUESTED 				=0;
	public static final int APPT_PENDING_CLIENT 			=1;
	public static final int APPT_APPROVED 				=5;
	public static final int APPT_ONGOING  				=6;
	public static final int APPT_CLOSED	 			 	=7;
	public static final int APPT_NOSHOW 					=8;
	public static final int APPT_RESCHEDULED 			=9;
	public static final int APPT_CANCELED 				=10;
	public static final int APPT_CANCELED_CLIENT 		=11;
	public static final int APPT_CONFLICT 				=12;
	
    public CalendarView(final Context context, AttributeSet attrs) {
    	super(context, attrs);
    	createLayout(context);
    }
    public CalendarView(final Context context){
    	super(context);
    	createLayout(context);
    }
    
    private void createLayout(Context context){
    	final Context ctx = context;
    	
    	// initialize calendar obj
    	this.cal = Calendar.getInstance();
    	inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	
    	// These are physical pixel sizes; density is the dp-to-pixel factor, and xdpi and ydpi are
    	// the physical pixels per inch along each axis.
    	SCREEN_W = metrics.widthPixels;
    	SCREEN_H = metrics.heightPixels;
    	SCREEN_DIP = metrics.density;
    	SCREEN_DIPX = metrics.xdpi;
    	SCREEN_DIPY = metrics.ydpi;
    }

    /**
     * The first code picks the drawable, and only TB_DELETED and TB_BOOKED go on to read the
     * second code as an APPT_ value. A code with no case in either switch keeps
     * cal_row_background; for example, (TB_BOOKED, APPT_APPROVED) gives cal_block_green_tr, while
     * (TB_BOOKED, 3) gives cal_row_background.
     */
    public static int getCalBlockDrawable(int rs_status, int tb_status){
    	int draw = R.drawable.cal_row_background;
    	switch (rs_status){
    		case TB_BUSY://shaded
    			draw = R.drawable.cal_block_shaded;
    			break;
    		// Deleted and booked blocks share the same colour choice, driven entirely by the
    		// appointment code.
    		case TB_DELETED:
    		case TB_BOOKED:
    			switch (tb_status){
		    		case APPT_REQUESTED: //awaiting merc approval
		    		case APPT_PENDING_CLIENT: //awaiting client approval
		    		case APPT_RESCHEDULED:
		    			draw = R.drawable.cal_block_yellow_tr;
		    			break;
		    		case APPT_CANCELED:
		    		case APPT_CANCELED_CLIENT:
		    			draw = R.drawable.cal_block_red_tr;
		    			break;
		    		case APPT_APPROVED:
		    			draw = R.drawable.cal_block_green_tr;
		    			break;
		    		case APPT_ONGOING:
		    			draw = R.drawable.cal_block_green;
		    			break;
		    		case APPT_CLOSED:  // closed appt
		    			draw = R.drawable.cal_block_gray_tr;
		    			break;
		    		case APPT_NOSHOW:  // noshow appt
		    			draw = R.drawable.cal_block_gray;
		    			break;
		    		case APPT_CONFLICT:  // conflict appt
		    			draw = R.drawable.cal_block_orange_tr;
		    			break;
	    		}
    			break;
    		case TB_OUTSIDE:
    			draw = R.drawable.cal_block_outside;
    			break;
    		case TB_FREE:	//white
    			draw = R.drawable.cal_block_white_tr;
    			break;
    	}
    	return draw;
    }
    
    /**
     * Returns a text version of the appointment status.
     * @param status The given appointment status (see the APPT_ constants).
     * @return Text description of the given appointment status.
     */
    public static String getCalBlockTextStatus(Context c, int status)
    {
    	String text = "";
    	// Each case resolves its string through the given Context's resources, so the text follows
    	// the current locale, and any code without a case returns the unknown-status string.
    	switch (status)
    	{
    		case APPT_CONFLICT:
    			text = c.getString(R.string.appt_status_conflicting);
    			break;
    		case APPT_CLOSED:
    			text = c.getString(R.string.appt_status_done);
    			break;
    		case APPT_PENDING_CLIENT:
    			text = c.getString(R.string.appt_status_awaiting_client_approval);
    			break;
    		case APPT_REQUESTED:
    			text = c.getString(R.string.appt_status_awaiting_approval);
    			break;
    		case APPT_APPROVED:
    			text = c.getString(R.string.appt_status_approved);
    	    	break;
    		case APPT_ONGOING:
    			text = c.getString(R.string.appt_status_ongoing);
    	    	break;
    		case APPT_NOSHOW:
    			text = c.getString(R.string.appt_status_noshow);
    	    	break;
    		case APPT_RESCHEDULED:
    			text = c.getString(R.string.appt_status_rescheduled);
    	    	break;
    		case APPT_CANCELED:
    			text = c.getString(R.string.appt_status_canceled_by_staff);
    	    	break;
    		case APPT_CANCELED_CLIENT:
    			text = c.getString(R.string.appt_status_canceled_by_client);
    	    	break;
    		default:
    			text = c.getString(R.string.appt_status_unknown);
	    		break;
    	}
    	
    	return text;
    }
}
