package com.eldano.merchant.services;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Service;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter where the closed spinner shows only the service name. Drop-down rows show the
 * picture, name, price and duration, in the badge layouts of the staff spinner.
 */
public class ServiceSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
	private ArrayList<Service> listServices;
	private Context context;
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

	public ServiceSpinnerAdapter(Activity activity, List<Service> data)
	{
		// A private copy, so later changes to the caller's list don't show up until setData is
		// called.
		this.listServices = new ArrayList<Service>(data);
		this.context = activity.getApplicationContext();
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.picasso = Picasso.with(this.context);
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

		holder.title.setText(this.listServices.get(position).name);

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

		final Service s = this.listServices.get(position);

		// A recycled row may still have a pending load from its old service.
		this.picasso.cancelRequest(holder.img);

		if (s.hasPicture())
		{
			this.picasso.load(s.imageRemoteUrl).into(holder.img);
		}
		else
		{
			holder.img.setImageResource(R.drawable.pictures_service);
		}

		// "price | duration", with the free label for a zero price.
		String price = (s.price == 0.0f)
				? this.context.getString(R.string.common_price_free)
				: FormatUtils.getCurrencyFormat().format(s.price);

		holder.title.setText(s.name);
		holder.description.setText(price + " | " + FormatUtils.makeDurationReadable(this.context, s.duration));

		return convertView;
	}

	@Override
	public int getCount()
	{
		return this.listServices.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.listServices.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Returns the position of the service with the given id, or -1 when the list holds none.
	 */
	public int positionOf(int serviceId)
	{
		for (int i = 0; i < this.listServices.size(); i++)
		{
			if (this.listServices.get(i).serviceId == serviceId)
			{
				return i;
			}
		}

		return -1;
	}

	public void setData(ArrayList<Service> list)
	{
		this.listServices = new ArrayList<Service>(list);

		notifyDataSetChanged();
	}

	/**
	 * After this the inflater is null, so the adapter must not be asked for views again.
	 */
	public void destroy()
	{
		this.listServices.clear();
		this.inflater = null;
		this.picasso = null;
		this.context = null;
	}
}
