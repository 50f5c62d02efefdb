/*
 * Shows one string from an array together with its neighbours above and below, and lets two arrow
 * buttons step through the array. After inflation, init looks up the child views and attaches one
 * shared click listener. setDataSource or setSelectedIndex then move currentIndex and redraw the
 * three text views through updateUiFromIndex. Button clicks change the index by one, stop at
 * either end, and report the new value to the optional EventListener. init must run before any
 * setter that redraws, since the text views stay null until then.
 */
package com.eldano.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldano.merchant.R;

/**
 * A data picker to display strings with buttons at the top and bottom to move up or down.
 */
public class StringDataPicker extends LinearLayout {
    private final static String TAG = "StringDataPicker";

    /**
     * Starts as an empty array outside edit mode, so the length checks work before a real source
     * arrives.
     */
    private String[] dataSource;

    private int currentIndex;

    private EventListener eventListener;

    private UpDownListener upDownListener;

    private ImageButton btnUp;
    private TextView    txtPrevious;
    private TextView    txtCurrent;
    private TextView    txtNext;
    private ImageButton btnDown;


    public StringDataPicker(Context context) {
        super(context);
        createLayout(context);
    }

    public StringDataPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }



    private void createLayout(Context context) {
        // In the layout editor no data or listener is created; the view is only drawn.
        if (!isInEditMode()) {
            dataSource = new String[0];
            upDownListener = new UpDownListener();
        }
    }

    /**
     * Call this once the children from the layout exist, because it finds them by id.
     */
    public void init() {
        btnUp = (ImageButton) findViewById(R.id.data_picker_arrow_up);
        btnUp.setOnClickListener(upDownListener);

        txtPrevious = (TextView) findViewById(R.id.data_picker_text_previous);
        txtCurrent  = (TextView) findViewById(R.id.data_picker_text_current);
        txtNext     = (TextView) findViewById(R.id.data_picker_text_next);

        btnDown = (ImageButton) findViewById(R.id.data_picker_arrow_down);
        btnDown.setOnClickListener(upDownListener);
    }

    /**
     * Only clears references; afterwards the setters and getters here cannot be used.
     */
    public void destroy() {
        dataSource = null;
        btnUp = null;
        txtPrevious = null;
        txtCurrent  = null;
        txtNext     = null;
        btnDown = null;
    }

    public void setDataSource(String[] newDataSource) {
        if (newDataSource == null) {
            Log.e(TAG, "setDataSource: The provided data source is null, can't use it.");
        }
        else if (newDataSource.length == 0) {
            Log.e(TAG, "setDataSource: The provided data source is empty, can't use it.");
        }
        else {
            dataSource = newDataSource;
            // A new source always restarts at its first entry.
            currentIndex = 0;
            updateUiFromIndex();
        }
    }

    public void setEventListener(EventListener l) {
        eventListener = l;
    }

    public void setSelectedIndex(int index) {
        if (index < 0) {
            Log.e(TAG, "setSelectedIndex: Can't set an index that is smaller than 0.");
        }
        else if (index >= dataSource.length) {
            Log.e(TAG, "setSelectedIndex: Can't set an index that is larger than the data source length (" + dataSource.length + ")");
        }
        else {
            currentIndex = index;
            updateUiFromIndex();
        }
    }

    public int getSelectedIndex() {
        return currentIndex;
    }

    /**
     * Needs a non-empty source, because index 0 of the initial empty array does not exist.
     */
    public String getSelectedString() {
        return dataSource[currentIndex];
    }

    private void updateUiFromIndex() {
        if (dataSource.length < 1)
            return;

        // Example: for {"A","B","C"}, index 0 shows "", "A", "B" and index 2 shows "B", "C", "".
        if (currentIndex == 0) {
            txtPrevious.setText("");
            txtCurrent.setText(dataSource[0]);
            if (dataSource.length > 1)
                txtNext.setText(dataSource[1]);
            else
                txtNext.setText("");
        }
        else {
            txtPrevious.setText(dataSource[currentIndex - 1]);
            txtCurrent.setText(dataSource[currentIndex]);
            if (dataSource.length > currentIndex + 1)
                txtNext.setText(dataSource[currentIndex + 1]);
            else
                txtNext.setText("");
        }
    }





    class UpDownListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The down arrow lowers the index and every other click raises it.
            if (v.equals(btnDown)) {
                // already at the start: clamp and ignore the click
                if (currentIndex <= 0) {
                    currentIndex = 0;
                    return;
                }
                currentIndex --;
            }
            else {
                // already at the end: clamp and ignore the click
                if (currentIndex >= dataSource.length - 1) {
                    currentIndex = dataSource.length - 1;
                    return;
                }
                currentIndex ++;
            }

            // Reached only when the index moved, so clamped clicks neither redraw nor notify.
            updateUiFromIndex();

            if (eventListener != null)
                eventListener.onValueChanged(dataSource[currentIndex], currentIndex);
        }
    }






    public interface EventListener {
        public void onValueChanged(String value, int index);
    }
}
