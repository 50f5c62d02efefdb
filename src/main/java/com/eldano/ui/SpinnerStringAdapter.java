/*
 * Feeds a spinner from a string array, drawing the selected item and the drop-down rows from two
 * layouts that default to the dark item layouts unless the caller supplies others. Both view
 * methods follow one pattern: inflate a TextView row when nothing is recycled, keep it in a
 * ViewHolder tag, and set its text from the array by position. The typeface is fixed on a row only
 * when it is inflated, so setTypeface must come before the first binding to reach every row.
 */
package com.eldano.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;

/**
 * Adapter to provide text information to spinner controls.
 */
public class SpinnerStringAdapter extends BaseAdapter implements SpinnerAdapter {

    private LayoutInflater inflater = null;
    private Typeface typeface = null;
    private final String content[];

    private final int resItemId;
    private final int resListId;

    /**
     * Reads the entries from a string-array resource and uses the default dark layouts.
     */
    public SpinnerStringAdapter(Context context, int stringRes) {
        resItemId = R.layout.control_spinner_item_dark;
        resListId = R.layout.control_spinner_item_list_dark;
        content = context.getResources().getStringArray(stringRes);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Same as the first constructor, but with caller-chosen layouts whose roots must be TextViews.
     */
    public SpinnerStringAdapter(Context context, int stringRes, int resItem, int resList) {
        resItemId = resItem;
        resListId = resList;
        content = context.getResources().getStringArray(stringRes);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SpinnerStringAdapter(Context context, String[] args) {
        resItemId = R.layout.control_spinner_item_dark;
        resListId = R.layout.control_spinner_item_list_dark;
        // The caller's array itself is kept, so later edits to its elements show up the next time
        // a row is bound.
        content = args;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    public void setTypeface(Typeface t) {
        typeface = t;
    }




    //
    // ADAPTER METHODS
    //

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            //old view to fill
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            //if there's no view to reuse, create it
            convertView = inflater.inflate(resItemId, parent, false);
            holder = new ViewHolder();
            holder.v = (TextView) convertView;
            // Runs only for newly inflated rows; recycled rows keep the face they were created
            // with.
            holder.v.setTypeface(typeface);
            convertView.setTag(holder);
        }

        //fill the holder
        holder.v.setText(content[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            //old view to fill
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            //if there's no view to reuse, create it
            convertView = inflater.inflate(resListId, parent, false);
            holder = new ViewHolder();
            holder.v = (TextView) convertView;
            holder.v.setTypeface(typeface);
            convertView.setTag(holder);
        }

        //fill the holder
        holder.v.setText(content[position]);

        return convertView;
    }




    //
    // BASEADAPTER METHODS
    //

    @Override
    public int getCount() {
        return content.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the String at that position; getItemId simply reuses the position.
        return content[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }



    /**
     * Afterwards no new rows can be inflated, so call it only once the spinner has stopped using
     * this adapter.
     */
    public void destroy() {
        typeface = null;
        inflater = null;
    }



    private static class ViewHolder {
        public TextView v;
    }
}
