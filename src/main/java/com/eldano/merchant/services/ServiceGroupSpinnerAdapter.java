package com.eldano.merchant.services;

import android.content.Context;

import com.eldano.model.ServiceGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter where the closed spinner shows only the group name. Drop-down rows show the
 * picture, name and short description.
 */
public class ServiceGroupSpinnerAdapter extends BadgeSpinnerAdapter<ServiceGroup>
{
	public ServiceGroupSpinnerAdapter(Context context, List<ServiceGroup> data)
	{
		super(context, data);
	}

	@Override
	protected String getName(ServiceGroup g)
	{
		return g.name;
	}

	@Override
	protected String getPictureUrl(ServiceGroup g)
	{
		return g.hasPicture() ? g.imageRemoteUrl : null;
	}

	@Override
	protected String getDescription(ServiceGroup g)
	{
		return g.shortDesc;
	}

	public void setDataSource(List<ServiceGroup> list)
	{
		this.listItems = new ArrayList<ServiceGroup>(list);

		notifyDataSetChanged();
	}
}
