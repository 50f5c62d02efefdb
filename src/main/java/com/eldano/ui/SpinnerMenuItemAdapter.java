/*
 * Spinner adapter whose closed view always shows one icon, whatever the selection, and whose
 * drop-down rows show the given strings in an optional typeface. The constructor rejects a null
 * context, a null array or a missing icon resource, resolves the icon once and takes an inflater
 * from the context; views are recycled through a ViewHolder stored as the view's tag.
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
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;

public class SpinnerMenuItemAdapter extends BaseAdapter implements SpinnerAdapter {
	private final int resItemId;
	private final int resListId;
	private final String[] content;
	private final Drawable resItemIcon;
	private Typeface typeface;
	private LayoutInflater inflater = null;
	
	public SpinnerMenuItemAdapter(Context context, String[] data, int icon) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("Can't provide a null context.");
		} else if (data == null) {
			throw new IllegalArgumentException("Can't provide a null String content array.");
		} else {
			try {
				// A missing drawable resource surfaces as IllegalArgumentException instead of
				// Resources.NotFoundException.
				resItemIcon = context.getResources().getDrawable(icon);	
			} catch (Resources.NotFoundException e) {
				throw new IllegalArgumentException("You must provide a menu icon that exists.");
			}
			
		}
		resItemId = R.layout.control_spinner_menu_item;
		resListId = R.layout.control_spinner_menu_list;
		content = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	private static class ViewHolder {
		public ImageView image;
		public TextView text;
	}

	/**
	 * Position is ignored; the inflated item layout's root is used as the ImageView and gets the
	 * icon only when first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resItemId, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView;
			holder.image.setImageDrawable(resItemIcon);
			convertView.setTag(holder);
		}

		return convertView;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// The list layout's root must be a TextView; the typeface is applied only at
			// inflation, so a later setTypeface reaches only rows inflated after it.
			convertView = inflater.inflate(resListId, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView;
			holder.text.setTypeface(typeface);
			convertView.setTag(holder);
		}

		// Recycled rows are relabelled for the current position every time.
		holder.text.setText(content[position]);
		return convertView;
	}

	public void setTypeface(Typeface t) {
		typeface = t;
	}

	@Override
	public int getCount() {
		return content.length;
	}

	@Override
	public Object getItem(int position) {
		return content[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids.
		return position;
	}
	
	/**
	 * Drops the typeface and inflater references; inflating another row needs the inflater, so
	 * this belongs after the adapter's last use.
	 */
	public void destroy() {
		typeface = null;
		inflater = null;
	}
}
