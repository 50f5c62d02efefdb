package com.eldano.merchant.services;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter where the closed spinner shows only an item's name. Drop-down rows show the
 * picture, name and a description line, in the badge layouts of the staff spinner. Subclasses
 * tell what each of these is for their items.
 */
public abstract class BadgeSpinnerAdapter<T> extends BaseAdapter implements SpinnerAdapter
{
	protected ArrayList<T> listItems;
	private LayoutInflater inflater;
	private Picasso picasso;

	/**
	 * Rows built by getView fill only title, so their other fields stay null.
	 */
	private static class ViewHolder
	{
		public TextView description;
		public ImageView img;
		public TextView title;
	}

	public BadgeSpinnerAdapter(Context context, List<T> data)
	{
		// A private copy, so later changes to the caller's list don't show up until the data is
		// set again.
		this.listItems = new ArrayList<T>(data);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.picasso = Picasso.with(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = this.inflater.inflate(R.layout.control_spinner_badge_item, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.badge_title);

			convertView.setTag(holder);
		}

		holder.title.setText(getName(this.listItems.get(position)));

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView = this.inflater.inflate(R.layout.control_spinner_badge_list, parent, false);

			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.badge_image);
			holder.title = (TextView) convertView.findViewById(R.id.badge_title);
			holder.description = (TextView) convertView.findViewById(R.id.badge_content);
			convertView.findViewById(R.id.badge_invite_status).setVisibility(View.GONE);

			convertView.setTag(holder);
		}

		final T item = this.listItems.get(position);

		// A recycled row may still have a pending load from its old item.
		this.picasso.cancelRequest(holder.img);

		if (getPictureUrl(item) != null)
		{
			this.picasso.load(getPictureUrl(item)).into(holder.img);
		}
		else
		{
			holder.img.setImageResource(R.drawable.pictures_service);
		}

		holder.title.setText(getName(item));
		holder.description.setText(getDescription(item));

		return convertView;
	}

	@Override
	public int getCount()
	{
		return this.listItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.listItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/** The name shown in the closed spinner and on the drop-down row. */
	protected abstract String getName(T item);

	/** The address of the item's picture, or null when it has none. */
	protected abstract String getPictureUrl(T item);

	/** The drop-down row's second line. */
	protected abstract String getDescription(T item);

	/**
	 * After this the inflater is null, so the adapter must not be asked for views again.
	 */
	public void destroy()
	{
		this.listItems.clear();
		this.inflater = null;
		this.picasso = null;
	}
}
