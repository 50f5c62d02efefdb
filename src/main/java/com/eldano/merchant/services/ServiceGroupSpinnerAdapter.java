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
import com.eldano.model.ServiceGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter where the closed spinner shows only the group name. Drop-down rows show the
 * picture, name and short description, in the badge layouts of the staff spinner.
 */
public class ServiceGroupSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private ArrayList<ServiceGroup> listGroups;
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

	public ServiceGroupSpinnerAdapter(Context context, List<ServiceGroup> data)
	{
		// A private copy, so later changes to the caller's list don't show up until
		// setDataSource is called.
		this.listGroups = new ArrayList<ServiceGroup>(data);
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

		holder.title.setText(this.listGroups.get(position).name);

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

		final ServiceGroup g = this.listGroups.get(position);

		// A recycled row may still have a pending load from its old group.
		this.picasso.cancelRequest(holder.img);

		if (g.hasPicture())
		{
			this.picasso.load(g.imageRemoteUrl).into(holder.img);
		}
		else
		{
			holder.img.setImageResource(R.drawable.pictures_service);
		}

		holder.title.setText(g.name);
		holder.description.setText(g.shortDesc);

		return convertView;
	}

	@Override
	public int getCount()
	{
		return this.listGroups.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.listGroups.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public void setDataSource(List<ServiceGroup> list)
	{
		this.listGroups = new ArrayList<ServiceGroup>(list);

		notifyDataSetChanged();
	}

	/**
	 * After this the inflater is null, so the adapter must not be asked for views again.
	 */
	public void destroy()
	{
		this.listGroups.clear();
		this.inflater = null;
		this.picasso = null;
	}
}
