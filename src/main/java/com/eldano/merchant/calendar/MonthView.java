/*
 * Keeps a six-by-seven table of day cells for a month view and publishes their screen positions
 * through a shared MonthParams object. Construction records display metrics, and init() must run
 * once the child layout exists, since it collects the week rows and their day cells. Each later
 * layout pass copies the cell bounds into the params and then notifies the layout listener, which
 * can read them through getViewParams().
 */
package com.eldano.merchant.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eldano.merchant.R;

public class MonthView extends RelativeLayout {

    // ui
    private RelativeLayout[][] monthGrid;

    private LinearLayout monthLayout;

    // misc
    private CalendarModel.MonthParams viewParams;

    private CalendarEvents.LayoutListener layoutListener;

    public MonthView(Context context) {
        super(context);

        createLayout(context);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        createLayout(context);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createLayout(context);
    }

    /**
     * Allocates the cell table even in the layout editor, but leaves viewParams null there; every
     * later method that touches viewParams returns early in edit mode for that reason.
     */
    private void createLayout(Context context) {
        setWillNotDraw(false);

        // ui: 6 weeks of 7 days
        monthGrid = new RelativeLayout[6][7];

        if (isInEditMode()) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        viewParams = new CalendarModel.MonthParams();

        viewParams.screenW = metrics.widthPixels;
        viewParams.screenH = metrics.heightPixels;
        viewParams.dip = metrics.density;
        viewParams.dipx = metrics.xdpi;
        viewParams.dipy = metrics.ydpi;
    }

    /**
     * Must be called after the month layout is inflated and before the first layout pass, because
     * onLayout reads every monthGrid cell. Each child of the month layout is taken as one week row
     * and each of its children as one day cell, so more than 6 rows or 7 cells would overrun the
     * table.
     */
    public void init() {
        monthLayout = (LinearLayout) findViewById(R.id.view_month_layout);

        for (int i = 0; i < monthLayout.getChildCount(); i++) {
            LinearLayout week = (LinearLayout) monthLayout.getChildAt(i);

            for (int j = 0; j < week.getChildCount(); j++) {
                monthGrid[i][j] = (RelativeLayout) week.getChildAt(j);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (isInEditMode()) {
            return;
        }

        // Records the size the view was given so holders of viewParams can read the canvas size
        // next to the cell frames.
        viewParams.canvasWidth = w;
        viewParams.canvasHeight = h;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (isInEditMode()) {
            return;
        }

        // Refreshes the frame of each of the 42 cells from the current child positions, so the
        // listener below always sees bounds from this layout pass.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                Rect rectFrame = viewParams.gridFrame[i][j];

                rectFrame.left = monthGrid[i][j].getLeft();
                rectFrame.top = i * monthGrid[i][j].getBottom();
                rectFrame.right = monthGrid[i][j].getRight();
                rectFrame.bottom = rectFrame.top + monthGrid[i][j].getBottom();
            }
        }

        if (layoutListener != null) {
            layoutListener.onLayoutChanged(MonthView.this);
            return;
        }
    }

    /**
     * Rejects null so that clearing the listener is only possible through destroy().
     */
    public void setLayoutListener(CalendarEvents.LayoutListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Can't provide a null LayoutListener.");
        }

        this.layoutListener = listener;
    }

    public CalendarModel.MonthParams getViewParams() {
        return viewParams;
    }

    /**
     * Drops every reference; onLayout and onSizeChanged read these fields, so neither may run
     * after this call.
     */
    public void destroy() {
        viewParams = null;

        monthLayout = null;
        monthGrid = null;

        layoutListener = null;
    }

}
