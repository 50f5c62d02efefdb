/*
 * Draws a week schedule as a grid of 25 rows (a header plus 24 hours) by 8 columns (a time-of-day
 * column plus seven days), with work-hour blocks and a selector laid over it. Measurement fixes
 * the height from the dp-scaled header and hour sizes. Layout then splits the width and height
 * into cells, stores each cell's rectangle in the shared WeekParams and notifies the layout
 * listener. prepareWorkSchedules turns WorkHour entries into rectangles inside those cells, so it
 * relies on a prior layout. A touch moves the selector to the block or empty hour cell under the
 * finger, and a click or long-click then reports that span to the view listener.
 */
package com.eldano.merchant.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.eldano.merchant.R;
import com.eldano.model.WorkHour;
import com.eldano.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleCanvas extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "WeekCanvas";

    private static final int DAYS_IN_WEEK = 7;
    private static final int HOURS_IN_DAY = 24;

    // ui
    private int HEADER_HEIGHT = 45; // dp
    private int HOUR_HEIGHT = 45; // dp
    private int TOD_WIDTH = 25; // dp

    /**
     * One row per hour plus row 0, which holds the day header.
     */
    private final static int MAX_ROWS = HOURS_IN_DAY + 1;
    /**
     * Column 0 holds the hour labels and columns 1 to 7 hold the days.
     */
    private final static int MAX_COLUMNS = DAYS_IN_WEEK + 1; // tod=time-of-day

    private String[] HOURS;
    private String[] AMPM;

    private Drawable bmpTimeFrame;
    private Drawable bmpHodFrame;
    private Drawable bmpSelector;
    private Drawable bmpBlock;

    private Paint paintHod; // hours-of-day
    private Paint paintAmPm; // am-pm

    // misc
    private CalendarModel.WeekParams canvasParams;

    private float[] gridCellWidth;
    private float[] gridCellHeight;
    private float gridWidth;
    private float gridHeight;

    // list work schedules
    private ArrayList<CalendarModel.WorkHourSpan> listWorkSchedules;

    private CalendarModel.Span selectorSpan;

    private boolean hasSelectorEnabled;

    private CalendarEvents.LayoutListener layoutListener;

    private DateUtils.DateRange weekRange;
    private CalendarEvents.ViewListener listenerCalendar;

    public ScheduleCanvas(Context context) {
        super(context);

        createLayout(context);
    }

    public ScheduleCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        createLayout(context);
    }

    public ScheduleCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createLayout(context);
    }

    private void createLayout(Context context) {
        if (isInEditMode()) {
            return;
        }

        // A RelativeLayout does not call onDraw by default, so drawing has to be enabled for the
        // grid and blocks to appear.
        setWillNotDraw(false);

        setLongClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        canvasParams = new CalendarModel.WeekParams();

        canvasParams.screenW = metrics.widthPixels;
        canvasParams.screenH = metrics.heightPixels;
        canvasParams.dip = metrics.density;
        canvasParams.dipx = metrics.xdpi;
        canvasParams.dipy = metrics.ydpi;

        // Converts the dp sizes to pixels once; the compound assignment truncates, so 45 dp at a
        // density of 1.5 becomes 67 px. A second call would scale them again.
        HEADER_HEIGHT *= canvasParams.dip;
        HOUR_HEIGHT *= canvasParams.dip;
        TOD_WIDTH *= canvasParams.dip;

        gridCellWidth = new float[MAX_COLUMNS];
        gridCellHeight = new float[MAX_ROWS];

        // list work schedules
        listWorkSchedules = new ArrayList<CalendarModel.WorkHourSpan>();

        // The selector starts enabled but has no bounds until updateSelector runs.
        hasSelectorEnabled = true;

        selectorSpan = new CalendarModel.Span();

        // ui
        HOURS = getResources().getStringArray(R.array.calendar_view_hours_numbers);
        AMPM = getResources().getStringArray(R.array.calendar_view_hours_ampm);

        paintHod = new Paint();
        paintHod.setColor(Color.parseColor("#FF333333"));
        paintHod.setTextAlign(Paint.Align.CENTER);
        paintHod.setAntiAlias(true);

        paintAmPm = new Paint();
        paintAmPm.setColor(Color.parseColor("#FF333333"));
        paintAmPm.setTextAlign(Paint.Align.CENTER);
        paintAmPm.setAntiAlias(true);

        bmpTimeFrame = getResources().getDrawable(R.drawable.calendar_view_week_frame);
        bmpHodFrame = getResources().getDrawable(R.drawable.calendar_view_schedule_hours_frame);

        bmpSelector = getResources().getDrawable(R.drawable.calendar_event_selector);
        bmpBlock = getResources().getDrawable(R.drawable.calendar_event_state_approved);
    }

    // ----------------------------------------------------------------------
    // OVERRIDEN METHODS
    // ----------------------------------------------------------------------

    public void destroy() {
        // Releases references; the layout, touch, click and draw paths read these fields, so none
        // of them may run afterwards.
        weekRange = null;

        selectorSpan = null;

        canvasParams = null;

        if (listWorkSchedules != null) {
            listWorkSchedules.clear();
            listWorkSchedules = null;
        }

        bmpSelector = null;
        bmpBlock = null;

        listenerCalendar = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The width is always the full screen width, whatever the parent offers.
        gridWidth = canvasParams.screenW;
        // The header plus 24 hour rows, each HOUR_HEIGHT, fit in this height. With 90 px for both
        // sizes the result is 24*90+90 = 2250 px.
        gridHeight = HOUR_HEIGHT * HOURS_IN_DAY + HEADER_HEIGHT;

        setMeasuredDimension((int) gridWidth, (int) gridHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (isInEditMode()) {
            return;
        }

        // Cell rectangles must be recomputed before listeners are told, because they read
        // canvasParams.grid.
        computeLayout();

        if (layoutListener != null) {
            layoutListener.onLayoutChanged(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The drawing order sets the stacking: grid first, then labels, then work blocks, then the
        // selector on top.
        drawGrid(canvas);

        // hours-of-day
        drawGridHod(canvas);

        // work schedules
        drawWorkSchedules(canvas);

        // draw selector
        if (hasSelectorEnabled) {
            bmpSelector.draw(canvas);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Press and drag both move the selector, so it follows the finger until release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                // determine the nearest span for the selector
                CalendarModel.Span span = getNearestSpan(event.getX(), event.getY());

                // update selector
                updateSelector(span);

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                break;
            }

            case MotionEvent.ACTION_UP: {
                break;
            }
        }

        // Passing the event on lets the standard click and long-click handling run, and that
        // handling then calls onClick or onLongClick with the selector set during press and drag.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (selectorSpan == null) {
            return;
        }

        // Only empty hour cells and existing blocks are reported; any other span type is ignored.
        switch (selectorSpan.type) {
            case Available:
            case TimeBlock: {
                // callback
                if (listenerCalendar != null) {
                    listenerCalendar.onCalendarClicked(selectorSpan);
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (selectorSpan == null) {
            return false;
        }

        switch (selectorSpan.type) {
            case Available:
            case TimeBlock: {
                // callback
                if (listenerCalendar != null) {
                    listenerCalendar.onCalendarLongClicked(selectorSpan);
                }

                break;
            }

            default:
                break;
        }

        // Any long press with a selection is consumed, even when no listener is set or the type is
        // not reported.
        return true;
    }

    // ----------------------------------------------------------------------
    // DRAWING METHODS, GRID DRAWING
    // ----------------------------------------------------------------------

    private void drawGrid(Canvas canvas) {
        // Column 0 of every row, the header row included, gets the time frame; every other cell
        // gets the hour frame.
        for (int i = 0; i < MAX_ROWS; i++) {
            for (int j = 0; j < MAX_COLUMNS; j++) {
                Rect r = canvasParams.grid[i][j];

                if (j == 0) {
                    // time-of-day frame
                    bmpTimeFrame.setBounds(r);
                    bmpTimeFrame.draw(canvas);
                } else {
                    // generic frame
                    bmpHodFrame.setBounds(r);
                    bmpHodFrame.draw(canvas);
                }
            }
        }
    }

    private void drawGridHod(Canvas canvas) {
        Rect rectHour = new Rect();
        Rect rectAmPm = new Rect();

        // Gap between the hour text and the am/pm text, converted from 5 dp.
        final int PADDING_Y = (int) (5.0f * canvasParams.dip);

        // Starts at row 1 because row 0 is the header; row i shows HOURS[i - 1].
        for (int i = 1; i < MAX_ROWS; i++) {
            // get hour width/height
            paintHod.setTextSize(12.0f * canvasParams.dip);
            paintHod.getTextBounds(HOURS[i - 1], 0, HOURS[i - 1].length(), rectHour);

            // get am-pm width/height
            paintAmPm.setTextSize(10.0f * canvasParams.dip);

            // Rows 1 to 12 use AMPM[0] and rows 13 to 24 use AMPM[1].
            String textAmPm = ((i - 1) / 12 == 0 ? AMPM[0] : AMPM[1]);

            paintAmPm.getTextBounds(textAmPm, 0, textAmPm.length(), rectAmPm);

            // get cell required height
            Rect r = canvasParams.grid[i][0];

            // Labels are drawn only when both lines and the gap fit. With a 90 px cell, 30 px hour
            // text, 25 px am/pm text and 10 px padding, 65 px are needed, so the hour baseline
            // sits at top + 12 + 30 = top + 42 and the am/pm baseline 35 px lower at top + 77.
            final int AVAIL_HEIGHT = r.height();
            final int NEEDED_HEIGHT = rectHour.height() + rectAmPm.height() + PADDING_Y;

            // check text insertion requisite(s)
            if (AVAIL_HEIGHT >= NEEDED_HEIGHT) {
                // Column 0 starts at x = 0, so half its width is the horizontal centre; the paints
                // are centre-aligned.
                float posX = r.width() / 2;
                float posY = r.top + (r.height() - NEEDED_HEIGHT) / 2 + rectHour.height();

                // insert hour
                canvas.drawText(HOURS[i - 1], posX, posY, paintHod);

                // insert am-pm
                posX = r.width() / 2;
                posY += (float) (rectAmPm.height() + PADDING_Y);

                canvas.drawText(textAmPm, posX, posY, paintAmPm);
            }
        }
    }

    /**
     * Each block is drawn into the rectangle that getMeasuredCalendarSpan computed for it when the
     * list was prepared.
     */
    private void drawWorkSchedules(Canvas canvas) {
        for (final CalendarModel.Span s : listWorkSchedules) {
            // available block
            bmpBlock.setBounds(s.rect);
            bmpBlock.draw(canvas);
        }
    }

    public void clear() {
        listWorkSchedules.clear();

        invalidate();
    }

    /**
     * Rebuilds the block list from scratch. The rectangles come from the current cell grid, so
     * call this after layout and again after a layout change.
     */
    public void prepareWorkSchedules(ArrayList<WorkHour> list) {
        listWorkSchedules.clear();

        CalendarModel.WorkHourSpan newSpan = null;

        for (WorkHour wh : list) {
            newSpan = new CalendarModel.WorkHourSpan();

            newSpan.type = CalendarModel.Span.Type.TimeBlock;
            newSpan.rect = getMeasuredCalendarSpan(wh);
            newSpan.workHour = wh;

            listWorkSchedules.add(newSpan);
        }

        // update selector
        updateSelector(newSpan);

        invalidate();
    }

    public CalendarModel.WeekParams getViewParams() {
        return canvasParams;
    }

    public void setDateRange(DateUtils.DateRange range) {
        weekRange = range;
    }

    public void setViewListener(CalendarEvents.ViewListener listener) {
        listenerCalendar = listener;
    }

    public void setLayoutListener(CalendarEvents.LayoutListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Can't provide a null LayoutListener.");
        }

        layoutListener = listener;
    }

    public void enableSelector(boolean enable) {
        hasSelectorEnabled = enable;
    }

    // ----------------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------------

    private int getPosXFromColumn(int colIndex) {
        if ((colIndex < 0) || (colIndex > MAX_COLUMNS)) {
            Log.e(TAG, "getPosXFromColumn: An invalid colIndex was provided (" + colIndex + ")");
            return 0;
        }

        float posX = 0;

        for (int i = 0; i < colIndex; i++) {
            posX += gridCellWidth[i];
        }

        return (int) posX;
    }

    /**
     * Same as getPosXFromColumn but sums row heights; rowIndex may equal MAX_ROWS to get the
     * bottom edge of the last row.
     */
    private int getPosYFromRow(int rowIndex) {
        if ((rowIndex < 0) || (rowIndex > MAX_ROWS)) {
            Log.e(TAG, "getPosXFromRow: An invalid rowIndex was provided (" + rowIndex + ")");
            return 0;
        }

        float posY = 0;

        for (int i = 0; i < rowIndex; i++) {
            posY += gridCellHeight[i];
        }

        return (int) posY;
    }

    private void computeLayout() {
        gridHeight = (HOUR_HEIGHT * HOURS_IN_DAY) + HEADER_HEIGHT;
        gridWidth = canvasParams.screenW;

        canvasParams.canvasWidth = canvasParams.screenW;
        canvasParams.canvasHeight = (int) gridHeight;

        // -------------------------
        // cells columns
        // -------------------------

        gridCellWidth[0] = TOD_WIDTH;
        float gridWidthNoTod = gridWidth - TOD_WIDTH;

        for (int i = 1; i < MAX_COLUMNS; i++) {
            gridCellWidth[i] = gridWidthNoTod / (float) (MAX_COLUMNS - 1);
        }

        // -------------------------
        // cells rows
        // -------------------------

        gridCellHeight[0] = HEADER_HEIGHT;
        // With 90 px for both sizes, the remaining 2160 px are split over 24 rows, giving 90 px
        // per hour row.
        float gridHeightNoHeader = gridHeight - HEADER_HEIGHT;

        for (int i = 1; i < MAX_ROWS; i++) {
            gridCellHeight[i] = gridHeightNoHeader / (float) (MAX_ROWS - 1);
        }

        // ---------------------------------------------------------
        // canvas params
        // ---------------------------------------------------------

        for (int i = 0; i < MAX_ROWS; i++) {
            for (int j = 0; j < MAX_COLUMNS; j++) {
                Rect r = canvasParams.grid[i][j];

                r.left = getPosXFromColumn(j);
                r.right = getPosXFromColumn(j + 1);
                r.top = getPosYFromRow(i);
                r.bottom = getPosYFromRow(i + 1);
            }
        }
    }

    /**
     * A cell counts as free only if it overlaps no work block; with no blocks every cell is free.
     */
    private boolean isAvailableRect(Rect r) {
        for (final CalendarModel.Span span : listWorkSchedules) {
            if (Rect.intersects(span.rect, r)) {
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings("unused")
    private final Rect getFirstAvailableHourRect() {
        // Scans row by row, so the earliest hour is found first and, within that hour, the
        // leftmost day. When no cell is free it falls back to the current selector rectangle.
        for (int i = 1; i < MAX_ROWS; i++) {
            for (int j = 1; j < MAX_COLUMNS; j++) {
                Rect r = canvasParams.grid[i][j];

                if (isAvailableRect(r)) {
                    return new Rect(r);
                }
            }
        }

        return selectorSpan.rect;
    }

    /**
     * Works on a copy of the hour cell, so the grid itself is never changed. The top moves down by
     * p.moh sixtieths of the cell height, and the height is p.duration cells: with a 90 px cell,
     * moh 30 and duration 1.5, the block starts 45 px down and is 135 px tall.
     */
    public Rect getMeasuredCalendarSpan(WorkHour wh) {
        final DateUtils.DateRange dayRange = DateUtils.getDayRange(wh.start);
        final CalendarModel.SpanParams p = new CalendarModel.SpanParams(dayRange, wh.start, wh.end);

        p.dow = wh.weekday;

        // cell
        Rect r = new Rect(canvasParams.grid[p.hod][p.dow + 1]);

        final int cellH = r.height();

        // top
        r.top += (int) ((r.height() / 60.0f) * p.moh);

        // bottom
        r.bottom = r.top + (int) (cellH * p.duration);

        return r;
    }

    private CalendarModel.Span getNearestSpan(float x, float y) {
        final int normalizedX = (int) x;
        final int normalizedY = (int) y;

        // A work block has priority over the hour cell beneath it, so touching a block selects the
        // block rather than the empty slot.
        CalendarModel.Span span = new CalendarModel.Span();

        for (final CalendarModel.WorkHourSpan wh : listWorkSchedules) {
            if (wh.rect.contains(normalizedX, normalizedY)) {
                span.type = CalendarModel.Span.Type.TimeBlock;
                span.rect = new Rect(wh.rect);
                span.workHour = wh.workHour;

                return span;
            }
        }

        for (int i = 1; i < MAX_ROWS; i++) {
            for (int j = 1; j < MAX_COLUMNS; j++) {
                Rect r = canvasParams.grid[i][j];

                if (r.contains(normalizedX, normalizedY)) {
                    span.type = CalendarModel.Span.Type.Available;
                    span.rect = new Rect(r);
                    // The column index j is passed as the Calendar day-of-week, where SUNDAY is 1,
                    // so column 1 maps to Sunday. span.dow stores the zero-based j - 1 instead.
                    span.range = getHourRangeFromPosition(i - 1, j);
                    span.hod = i - 1;
                    span.dow = j - 1;

                    return span;
                }
            }
        }

        return null;
    }

    /**
     * Returns a one-hour range on the given day of the week containing weekRange.start, beginning
     * at hour hod. It returns null when no week has been set.
     */
    private DateUtils.DateRange getHourRangeFromPosition(int hod, int dow) {
        if (weekRange == null) {
            return null;
        }

        if ((hod < 0) || (hod > HOURS_IN_DAY)) {
            throw new IllegalArgumentException(
                    "The provided hour of the day must be within the 24 range.");
        }

        DateUtils.DateRange range = new DateUtils.DateRange();
        Calendar cal = Calendar.getInstance();

        cal.setTime(weekRange.start);
        // Fields the range does not touch, such as minutes and seconds, keep the values from
        // weekRange.start.
        cal.set(Calendar.DAY_OF_WEEK, dow);
        cal.set(Calendar.HOUR_OF_DAY, hod);

        range.start = cal.getTime();

        cal.add(Calendar.HOUR, 1);
        range.end = cal.getTime();

        // return
        return range;
    }

    // ----------------------------------------------------------------------
    // SELECTOR
    // ----------------------------------------------------------------------

    public void updateSelector(CalendarModel.Span span) {
        // A null span, as produced by a touch outside the hour cells, keeps the previous
        // selection.
        if (span == null) {
            return;
        }

        selectorSpan = span;

        // update selector
        bmpSelector.setBounds(selectorSpan.rect);

        invalidate();
    }

}
