/*
 * Binds the entries of a string-array resource to a spinner, showing plain text for the selected
 * item and text with a left-hand icon in the drop-down list. The constructor loads every string
 * and drawable up front and rejects bad or mismatched inputs. After that, getView and
 * getDropDownView inflate or recycle TextView rows and fill them by position. setTypeface should
 * be called before the first rows are created, because the face is applied only when a row is
 * inflated. destroy drops the inflater and typeface once the spinner no longer needs new rows.
 */
package com.eldano.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;

/**
 * Class, similar to the regular Spinners, allows the view of a regular list
 * of text items, but the drop down list includes an icon beside the text.
 */
public class SpinnerNavigationAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Cleared by destroy; both view methods use it to inflate rows when nothing can be recycled.
     */
    private LayoutInflater inflater = null;
    private Typeface typeface;
    private final String[] content;
    private final Drawable[] resIcons;
    /**
     * Both layouts must have a TextView as their root, since the inflated view is cast directly to
     * one.
     */
    private final int resItemId;
    private final int resListId;

    public SpinnerNavigationAdapter(Context context, int stringRes, int[] iconRes) {
        if (context == null) {
            throw new IllegalArgumentException("Can't provide a null context.");
        }
        // Zero is never a valid resource id, so it is rejected before any lookup is tried.
        if (stringRes == 0) {
            throw new IllegalArgumentException("Can't provide a null String content array.");
        }
        if (iconRes == null) {
            throw new IllegalArgumentException("Can't provide a null icon content array.");
        }

        resItemId = R.layout.control_spinner_navigation_item;
        resListId = R.layout.control_spinner_navigation_list;

        try {
            content = context.getResources().getStringArray(stringRes);
        } catch (Resources.NotFoundException ex) {
            throw new IllegalArgumentException("You must provide a valid string array as content.");
        }

        // Every icon is resolved here, so binding a row only indexes the array; a single missing
        // id aborts construction.
        try {
            resIcons = new Drawable[iconRes.length];
            for (int i = 0; i < iconRes.length; i ++) {
                resIcons[i] = context.getResources().getDrawable(iconRes[i]);
            }
        } catch (Resources.NotFoundException ex) {
            throw new IllegalArgumentException("You must provide a menu icon that exists.");
        }

        // The check runs after loading, so it compares the real entry count of the resource with
        // the icon count; position i pairs content[i] with resIcons[i].
        if (content.length != iconRes.length) {
            throw new IllegalArgumentException("Make sure both arrays have the same length.");
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setTypeface(Typeface t) {
        typeface = t;
    }

    //
    // ADAPTER METHODS
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries the ViewHolder tag set below, so its TextView is reused
        // without another cast.
        if (convertView != null) {
            //old view to fill
            holder = (ViewHolder) convertView.getTag();
        }
        else {
            //if there's no view to reuse, create it
            convertView = inflater.inflate(resItemId, parent, false);

            holder = new ViewHolder();
            holder.text = (TextView) convertView;
            if (typeface != null)
                holder.text.setTypeface(typeface);

            convertView.setTag(holder);
        }

        //fill the holder
        holder.text.setText(content[position]);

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
            holder.text = (TextView) convertView;
            if (typeface != null)
                holder.text.setTypeface(typeface);

            convertView.setTag(holder);
        }

        //fill the holder
        holder.text.setText(content[position]);
        // The icon is drawn at its own size to the left of the text; the closed spinner row built
        // by getView gets no icon.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(resIcons[position], null, null, null);

        return convertView;
    }

    @Override
    public int getCount() {
        return content.length;
    }

    @Override
    public Object getItem(int i) {
        return content[i];
    }

    @Override
    public long getItemId(int i) {
        // The position is the id; content is final, so ids stay stable for the adapter's life.
        return i;
    }

    /**
     * Afterwards no new rows can be inflated, so call it only once the spinner is done with this
     * adapter.
     */
    public void destroy() {
        typeface = null;
        inflater = null;
    }

    private static class ViewHolder {
        public TextView text;
    }
}
