/*
 * Adapts a private copy of a staff list for a Spinner, with two row styles. getView builds the
 * collapsed row from resItemId and sets only the full name. getDropDownView builds the richer row
 * from resListId: picture, name, position and an invite label. Both reuse recycled rows through a
 * ViewHolder stored in the view's tag. setData swaps in a new copy and refreshes, and destroy
 * frees the list, inflater and Picasso, after which no row can be built.
 */
package com.eldano.merchant.staff;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Staff;
import com.eldano.model.StaffStatusInvite;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StaffSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    /**
     * Layout for the closed spinner row; it only needs a badge_title view.
     */
    private final int resItemId;
    /**
     * Layout for drop-down rows; it must contain badge_image, badge_title, badge_content and
     * badge_invite_status.
     */
    private final int resListId;
    private ArrayList<Staff> listStaff;
    private LayoutInflater inflater = null;
    
    /**
     * Both picture sizes come from the placeholder drawable's intrinsic size, so remote and
     * default pictures render at the same dimensions.
     */
    private int heightStaffPicture;
    private int widthStaffPicture;
    
    /**
	 *	Picasso instance used to load the staff pictures.
	 */
	private Picasso picasso;
	
	/**
	 * Caches child views per row; getView fills only title, while getDropDownView fills all four.
	 */
	private static class ViewHolder 
	{
	    public TextView description;
        public ImageView img;
        public TextView inviteStatus;
	    public TextView title;
	}
    
	public StaffSpinnerAdapter(Context context, ArrayList<Staff> data)
	{
		// The context is checked first because Picasso, the resources and the inflater all depend
		// on it.
		if (context == null)
		{
            throw new IllegalArgumentException("Can't provide a null context.");
        }
		
    	//Init Picasso class for the images.
    	this.picasso = Picasso.with(context);
    	
    	Drawable dr = context.getResources().getDrawable(R.drawable.pictures_personnel_solo);
    	this.heightStaffPicture = dr.getIntrinsicHeight();
    	this.widthStaffPicture = dr.getIntrinsicWidth();
	 
		if (data == null)
		{
            throw new IllegalArgumentException("Can't provide a null staff list.");
        }
		
		// Copied so later changes to the caller's list don't alter what the spinner shows without
		// a notify.
		this.listStaff = new ArrayList<Staff>(data);
		
		this.resItemId = R.layout.control_spinner_badge_item;
		this.resListId = R.layout.control_spinner_badge_list;
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ViewHolder holder;
    	
    	if (convertView != null)
    	{
    	    // A recycled row already carries its ViewHolder, so no findViewById lookups are
    	    // repeated.
    	    holder = (ViewHolder) convertView.getTag();
    	}
    	else
        {
            convertView = inflater.inflate(resItemId, parent, false);

            holder = new ViewHolder();
            holder.title =  (TextView) convertView.findViewById(R.id.badge_title);

            convertView.setTag(holder);
        }
        
        final Staff s = listStaff.get(position);

        holder.title.setText(s.firstName + " " + s.lastName);
        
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
            convertView = inflater.inflate(resListId, parent, false);

            holder = new ViewHolder();
            holder.img = (ImageView)convertView.findViewById(R.id.badge_image);
            holder.title =  (TextView) convertView.findViewById(R.id.badge_title);
            holder.description = (TextView) convertView.findViewById(R.id.badge_content);
            holder.inviteStatus = (TextView) convertView.findViewById(R.id.badge_invite_status);
            
            convertView.setTag(holder);
        }
        
        final Staff s = listStaff.get(position); 
        
        // Cancels any load still pending for this recycled ImageView, so an earlier row's picture
        // can't land after this row is bound.
        this.picasso.cancelRequest(holder.img);
        
        if(s.hasPicture() == true)
        {
        	// Picasso loads the remote picture asynchronously into the view; staff without a
        	// picture get the placeholder at once.
        	picasso.load(s.imageRemoteUrl).into(holder.img);
        }
        else
        {
        	holder.img.setImageResource(R.drawable.pictures_personnel_solo);  
        }
        
	  // Sizes are reapplied on every bind because a recycled row's ImageView may have been
	  // resized.
	  holder.img.getLayoutParams().height = heightStaffPicture;
	  holder.img.getLayoutParams().width = widthStaffPicture;
	  
	    // Only ToInvite shows a label, as red text; every other status blanks and hides it, so a
	    // reused row never keeps a stale label.
	    switch (s.inviteStatus)
        {
            case ToInvite:
            		holder.inviteStatus.setText(R.string.common_invite_status_to_invite);
            		holder.inviteStatus.setTextColor(Color.parseColor("#FF0000"));
            		holder.inviteStatus.setVisibility(View.VISIBLE);
                	break;
           default:
            		holder.inviteStatus.setText("");
            		holder.inviteStatus.setVisibility(View.GONE);
		            break;
        }
	    
        holder.title.setText(s.firstName + " " + s.lastName);
        holder.description.setText(s.position);
        
        // An empty position hides the description so the title takes the space; it is set visible
        // again otherwise, since rows are reused.
        if (holder.description.getText().toString().equals(""))
        {
        	holder.description.setVisibility(View.GONE);
        }
        else
        {
        	holder.description.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }

    @Override
    public int getCount() 
    {
        return listStaff.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return listStaff.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        // Ids are positions, so they change whenever setData reorders or replaces the list.
        return position;
    }
    
    public void setData(ArrayList<Staff> list)
    {
    	this.listStaff = new ArrayList<Staff> (list);
    	
    	//Notify the UI to get the new list.
    	notifyDataSetInvalidated();
    	// Both notifications are sent: first invalidating the old data, then prompting the spinner
    	// to rebind with the new list.
    	notifyDataSetChanged();
    }
    
    public void destroy()
    {
    	// After this, getView and getDropDownView must not be called, as they dereference the
    	// nulled inflater and picasso.
    	this.listStaff.clear();
    	this.inflater = null;
    	this.picasso = null;
    }
}
