/*
 * Draws a six-by-seven month grid as a custom View and turns touches into day selections. The
 * caller supplies cell rectangles and per-day data through setViewParams, and the displayed month
 * through setDateRange; both must be set before the first draw because onDraw and drawDom read
 * them without null checks. onDraw paints each cell's day number and three time-of-day status
 * slots, then the selector. onTouchEvent moves the selector to the cell under the finger, and
 * onClick reports that cell's Span to the listener.
 */
package com.eldano.merchant.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eldano.merchant.R;
import com.eldano.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class MonthCanvas extends View implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Tag for logging only.
     */
    private static final String TAG = "MonthCanvas";

    private CalendarEvents.ViewListener listenerCalendar;
    /**
     * First and last date of the displayed month; drawDom fades any cell whose date falls outside
     * it.
     */
    private DateUtils.DateRange monthRange;
    /**
     * Span of all 42 grid cells, from the start of the week holding the month's first day through
     * 41 days later; filled by setDateRange.
     */
    private DateUtils.DateRange calendarRange;
    /**
     * Midnight of the current day when the view was built; drawTodStatus treats any earlier date
     * as past.
     */
    private Calendar calendarToday;
    private CalendarModel.MonthParams canvasParams;
    /**
     * Cell most recently touched; handed to the listener on click.
     */
    private CalendarModel.Span selectorSpan;
    /**
     * Offset of the month's first day from the start of its week, 0 for Sunday through 6 for
     * Saturday.
     */
    private int firstDow;
    private Paint paintDom;
    private Paint paintDomOutside;
    private Paint paintToday;

    private Drawable bmpToday;
    private Drawable bmpTodAm;
    private Drawable bmpTodPm;
    private Drawable bmpTodNight;

    private Drawable bmpSelector;

    private Drawable bmpClosed;
    private Drawable bmpProblem;
    private Drawable bmpAttention;
    private Drawable bmpBooked;
    private Drawable bmpAvailable;
    private Drawable bmpUnavailable;

    // Constructors ..............................................................................

    public MonthCanvas(Context context)
    {
        super(context);
        createLayout(context);
    }

    public MonthCanvas(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        createLayout(context);
    }

    public MonthCanvas(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        createLayout(context);
    }

    private void createLayout(Context context)
    {
        if (!isInEditMode()) {
            setWillNotDraw(false);
            setLongClickable(true);
            setOnClickListener(this);
            setOnLongClickListener(this);

            // HEAVY objects preallocated ...

            calendarRange = new DateUtils.DateRange();
            // Allocated here once so onDraw and touch handling do not have to create them.
            selectorSpan = new CalendarModel.Span();
            calendarToday = Calendar.getInstance();
            // Clearing the time fields makes date.before(today) true only for earlier days, so
            // cells dated today still count as current.
            calendarToday.set(Calendar.HOUR_OF_DAY, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);

            paintToday = new Paint();
            paintToday.setColor(Color.WHITE);
            paintToday.setTextAlign(Paint.Align.CENTER);
            paintToday.setFakeBoldText(true);
            paintToday.setAntiAlias(true);

            paintDom = new Paint();
            // The outside-month paint below uses the same grey with a lower alpha, so days from
            // the neighbouring months look faded.
            paintDom.setColor(Color.parseColor("#E5333333"));
            paintDom.setTextAlign(Paint.Align.CENTER);
            paintDom.setAntiAlias(true);

            paintDomOutside = new Paint();
            paintDomOutside.setColor(Color.parseColor("#4C333333"));
            paintDomOutside.setTextAlign(Paint.Align.CENTER);
            paintDomOutside.setAntiAlias(true);

            bmpToday = getResources().getDrawable(R.drawable.calendar_view_month_highlight_today);
            bmpTodAm = getResources().getDrawable(R.drawable.calendar_view_month_frame_tod_am);
            bmpTodPm = getResources().getDrawable(R.drawable.calendar_view_month_frame_tod_pm);
            bmpTodNight = getResources().getDrawable(R.drawable.calendar_view_month_frame_tod_night);

            bmpSelector = getResources().getDrawable(R.drawable.calendar_event_selector);

            bmpClosed = getResources().getDrawable(R.drawable.calendar_event_state_closed);
            bmpProblem = getResources().getDrawable(R.drawable.calendar_event_state_conflict);
            bmpAttention = getResources().getDrawable(R.drawable.calendar_event_state_requested);
            bmpBooked = getResources().getDrawable(R.drawable.calendar_event_state_approved);
            bmpAvailable = getResources().getDrawable(R.drawable.calendar_event_state_available);
            bmpUnavailable = getResources().getDrawable(R.drawable.calendar_event_state_unavailable);

            // The unavailable drawable must be a LayerDrawable whose unavailable_bg layer is a
            // BitmapDrawable, or these casts throw; repeat tiling fills the slot with the pattern
            // instead of stretching one bitmap.
            Drawable d = ((LayerDrawable) bmpUnavailable).findDrawableByLayerId(R.id.unavailable_bg);
            ((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    // VIEWS .....................................................................................

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            Rect r;
            CalendarModel.MonthParams.DayOfMonth dom;

            // Draw the calendar grid cells for the month

            for (int iRow = 0; iRow < 6; iRow++) {
                for (int iCol = 0; iCol < 7; iCol++) {
                    r = canvasParams.gridFrame[iRow][iCol];
                    dom = canvasParams.gridData[iRow][iCol];
                    if (dom.isToday()) {
                        drawToday(canvas, dom, r);
                    } else {
                        drawDom(canvas, dom, r);
                    }
                    drawTod(canvas, dom, r);
                }
            }

            // Draw the calendar grid selector last, on top of the cells

            bmpSelector.draw(canvas);
        }
    }

    /**
     * A square badge half the cell width wide is centered across the cell with its top one sixth
     * down. For a 120x150 cell, w = 60, the badge starts 30 px in and 25 px down and is 60x60. The
     * day number is centered on the badge.
     */
    private void drawToday(Canvas canvas, CalendarModel.MonthParams.DayOfMonth dom, Rect gridCell)
    {
        float w = gridCell.width() / 2.0f;
        float h = w;
        float x = gridCell.left + (w / 2.0f);
        // The height is divided as an int, so the offset is rounded down.
        float y = gridCell.top + (gridCell.height() / 6);
        Rect rectToday = new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));
        bmpToday.setBounds(rectToday);
        bmpToday.draw(canvas);

        Rect rectText;
        String txt = String.valueOf(dom.dom);
        rectText = new Rect();
        paintToday.setTextSize(18 * canvasParams.dip);
        paintToday.getTextBounds(txt, 0, txt.length(), rectText);
        x = rectToday.exactCenterX();
        // Text bounds have a negative top (above the baseline), so subtracting top and half the
        // height puts the glyph's vertical middle on the badge centre. With top = -20 and height
        // 20, the baseline goes 10 px below the centre.
        y = rectToday.exactCenterY() - rectText.top - (rectText.height() / 2);
        canvas.drawText(txt, x, y, paintToday);
    }

    /**
     * Uses the same box as drawToday without drawing the badge, so ordinary day numbers line up
     * with the highlighted one.
     */
    private void drawDom(Canvas canvas, CalendarModel.MonthParams.DayOfMonth dom, Rect gridCell)
    {
        float w = gridCell.width() / 2.0f;
        float h = w;
        float x = gridCell.left + (w / 2.0f);
        float y = gridCell.top + (gridCell.height() / 6);
        Rect rectToday = new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));

        Rect rectText;
        Paint p;
        String txt = String.valueOf(dom.dom);
        rectText = new Rect();
        // Dates before monthRange.start or after monthRange.end count as outside the month;
        // monthRange must already be set.
        if (dom.date.before(monthRange.start) || dom.date.after(monthRange.end)) {
            p = paintDomOutside;
        } else {
            p = paintDom;
        }
        p.setTextSize(18 * canvasParams.dip);
        p.getTextBounds(txt, 0, txt.length(), rectText);
        x = rectToday.exactCenterX();
        y = rectToday.exactCenterY() - rectText.top - (rectText.height() / 2);
        canvas.drawText(txt, x, y, p);
    }

    /**
     * Three square slots, each a fifth of the cell width, sit side by side around the cell centre.
     * Their top is two slot heights above the cell bottom, so one slot height of space stays below
     * them. Each slot moves back one dip so neighbouring frames overlap by that amount. For width
     * 100 and dip 2 the slots start at 22, 40 and 58 from the cell's left edge.
     */
    private void drawTod(Canvas canvas, CalendarModel.MonthParams.DayOfMonth dom, Rect gridCell)
    {
        float w = gridCell.width();
        float h = gridCell.height();

        float x, y;
        w = w / 5.0f;
        h = w;
        x = gridCell.exactCenterX() - ((3 * w) / 2.0f);
        y = gridCell.top + (gridCell.height() - (2 * w));

        Rect rectAm;
        rectAm = new Rect((int)(x + canvasParams.dip), (int)y, (int)(x + canvasParams.dip + w), (int)(y + h));
        bmpTodAm.setBounds(rectAm);
        bmpTodAm.draw(canvas);

        // Each frame is drawn first and its status drawable goes on top in the same rect.
        drawTodStatus(canvas, dom.date, dom.am, rectAm);

        Rect rectPm;
        rectPm = new Rect((int)(rectAm.right - canvasParams.dip), (int)y, (int)(rectAm.right - canvasParams.dip + w), (int)(y + h));
        bmpTodPm.setBounds(rectPm);
        bmpTodPm.draw(canvas);

        drawTodStatus(canvas, dom.date, dom.pm, rectPm);

        Rect rectNight;
        rectNight = new Rect((int)(rectPm.right - canvasParams.dip), (int)y, (int)(rectPm.right - canvasParams.dip + w), (int)(y + h));
        bmpTodNight.setBounds(rectNight);
        bmpTodNight.draw(canvas);

        drawTodStatus(canvas, dom.date, dom.night, rectNight);
    }

    /**
     * Available slots get no overlay. For earlier days, Problem, Attention and Booked all show the
     * closed drawable. Unavailable always shows the tiled pattern whatever the date.
     */
    private void drawTodStatus(Canvas canvas, Date date, CalendarModel.MonthParams.TodStatus state, Rect rect)
    {
        if (state != CalendarModel.MonthParams.TodStatus.Available) {
            Drawable d;
            if (date.before(calendarToday.getTime())) {
                d = bmpClosed;
            }
            switch (state) {
                case Problem:
                    d = ((date.before(calendarToday.getTime())) ? bmpClosed : bmpProblem);
                    break;
                case Attention:
                    d = ((date.before(calendarToday.getTime())) ? bmpClosed : bmpAttention);
                    break;
                case Booked:
                    d = ((date.before(calendarToday.getTime())) ? bmpClosed : bmpBooked);
                    break;
                case Unavailable:
                    d = bmpUnavailable;
                    break;
                default:
                    d = bmpAvailable;
                    break;
            }
            d.setBounds(rect);
            d.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // On press and drag the selector snaps to the cell under the finger; touches
                // outside every cell leave it where it was.
                CalendarModel.Span nearest = getNearestSpan(event.getX(), event.getY());
                if (nearest != null) {
                    selectorSpan = nearest;
                    bmpSelector.setBounds(selectorSpan.rect);
                    invalidate();
                }
                break;
            default:
                break;
        }
        // Passing the event to the base class keeps View's own click and long-click detection
        // working, and that detection calls onClick.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v)
    {
        if (listenerCalendar != null) {
            listenerCalendar.onCalendarClicked(selectorSpan);
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    public void setViewParams(CalendarModel.MonthParams params)
    {
        canvasParams = params;
        invalidate();
    }

    public CalendarModel.MonthParams getViewParams()
    {
        return canvasParams;
    }

    /**
     * Moves back firstDow days from the month's first day to find the grid start, then adds 41
     * days for the last cell. For a month starting on a Wednesday, DAY_OF_WEEK is 4, so firstDow
     * is 3 and the grid opens three days before the 1st.
     */
    public void setDateRange(DateUtils.DateRange range)
    {
        monthRange = range;
        Calendar date = Calendar.getInstance();
        date.setTime(monthRange.start);
        firstDow = date.get(Calendar.DAY_OF_WEEK) - 1;
        date.setTime(monthRange.start);
        date.add(Calendar.DATE, - firstDow);
        calendarRange.start = date.getTime();
        date.add(Calendar.DAY_OF_YEAR, 41);
        calendarRange.end = date.getTime();
    }

    public void setCalendarListener(CalendarEvents.ViewListener listener)
    {
        listenerCalendar = listener;
    }

    /**
     * Builds a new Span on each hit, so a span already handed to the listener is not changed by
     * later touches. It copies the cell rect because the rects in gridFrame are shared with
     * drawing. Returns null when the point lies in no cell.
     */
    private CalendarModel.Span getNearestSpan(float x, float y)
    {
        int ux = (int) x;
        int uy = (int) y;
        CalendarModel.Span span = new CalendarModel.Span();

        for (int iRow = 0; iRow < 6; iRow++) {
            for (int iCol = 0; iCol < 7; iCol++) {
                Rect cell = canvasParams.gridFrame[iRow][iCol];
                if (cell.contains(ux, uy)) {
                    span.type = CalendarModel.Span.Type.TimeOfDay;
                    span.rect = new Rect(cell);
                    span.range = getDayRangeFromPosition(iRow, iCol);
                    return span;
                }
            }
        }
        return null;
    }

    /**
     * The cell's day is row * 7 + col days after the grid start. Row 2, column 3 is 17 days in.
     * The end is one minute before the next day begins. Returns null when setDateRange has not
     * been called.
     */
    private DateUtils.DateRange getDayRangeFromPosition(int iRow, int iCol)
    {
        if (monthRange == null) {
            return null;
        }
        DateUtils.DateRange range = new DateUtils.DateRange();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calendarRange.start);
        calendar.add(Calendar.DAY_OF_YEAR,(iRow * 7) + iCol);
        range.start = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MINUTE, -1);
        range.end = calendar.getTime();
        return range;
    }

    /**
     * Drops every reference. Any later draw, touch or click would read null fields, so this must
     * be the view's last call.
     */
    public void destroy()
    {
        monthRange = null;
        calendarRange = null;
        calendarToday = null;
        selectorSpan = null;
        canvasParams = null;

        paintToday = null;
        paintDom = null;
        paintDomOutside = null;

        bmpToday = null;
        bmpTodAm = null;
        bmpTodPm = null;
        bmpTodNight = null;
        bmpSelector = null;

        bmpClosed = null;
        bmpProblem = null;
        bmpAttention = null;
        bmpBooked = null;
        bmpAvailable = null;
        bmpUnavailable = null;

        listenerCalendar = null;
    }
}
