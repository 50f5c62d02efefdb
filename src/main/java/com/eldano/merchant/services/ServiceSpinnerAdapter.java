package com.eldano.merchant.services;

import android.app.Activity;
import android.content.Context;

import com.eldano.merchant.R;
import com.eldano.model.Service;
import com.eldano.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter where the closed spinner shows only the service name. Drop-down rows show the
 * picture, name, price and duration.
 */
public class ServiceSpinnerAdapter extends BadgeSpinnerAdapter<Service>
{
	private Context context;

	public ServiceSpinnerAdapter(Activity activity, List<Service> data)
	{
		super(activity, data);
		this.context = activity.getApplicationContext();
	}

	@Override
	protected String getName(Service s)
	{
		return s.name;
	}

	@Override
	protected String getPictureUrl(Service s)
	{
		return s.hasPicture() ? s.imageRemoteUrl : null;
	}

	/**
	 * "price | duration", with the free label for a zero price.
	 */
	@Override
	protected String getDescription(Service s)
	{
		String price = (s.price == 0.0f)
				? this.context.getString(R.string.common_price_free)
				: FormatUtils.getCurrencyFormat().format(s.price);

		return price + " | " + FormatUtils.makeDurationReadable(this.context, s.duration);
	}

	/**
	 * Returns the position of the service with the given id, or -1 when the list holds none.
	 */
	public int positionOf(int serviceId)
	{
		for (int i = 0; i < this.listItems.size(); i++)
		{
			if (this.listItems.get(i).serviceId == serviceId)
			{
				return i;
			}
		}

		return -1;
	}

	public void setData(ArrayList<Service> list)
	{
		this.listItems = new ArrayList<Service>(list);

		notifyDataSetChanged();
	}

	@Override
	public void destroy()
	{
		super.destroy();
		this.context = null;
	}
}
