package com.eldano.merchant.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.HelpTopic;

import java.util.ArrayList;

/**
 * Shows help topic titles in a list and narrows them through HelpListFilter. The full list is kept
 * apart from the displayed list, so clearing the filter can restore every topic.
 */
public class HelpListAdapter extends BaseAdapter {
	
	private static final String TAG = "HelpListAdapater";
	
	private LayoutInflater inflater;
	private HelpListFilter filter;
	
	private ArrayList<HelpTopic> listTopics;
	private ArrayList<HelpTopic> filteredListTopics;
	
	public HelpListAdapter(Context context, ArrayList<HelpTopic> topics) {
		if (context == null) {
			throw new IllegalArgumentException("Can't provide a null context.");
		}
		
		if (topics == null) {
			throw new IllegalArgumentException("Can't provide a null topic list.");
		}
		
		// Copies keep later changes to the caller's list out of the adapter. The displayed list
		// starts out holding every topic.
		this.listTopics = new ArrayList<HelpTopic>(topics);
		this.filteredListTopics = new ArrayList<HelpTopic>(topics);
		
		this.filter = new HelpListFilter(this);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public HelpListFilter getFilter() {
		return filter;
	}
	
	protected ArrayList<HelpTopic> getDataSource() {
		return listTopics;
	}
	
	/**
	 * Swaps only the displayed list, never the full one, then asks the list view to redraw.
	 */
	protected void onFiltered(ArrayList<HelpTopic> filteredResults) {
		filteredListTopics = filteredResults;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return filteredListTopics.size();
	}

	@Override
	public Object getItem(int index) {
		return filteredListTopics.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so the same topic gets a new id when the
		// filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null
		ViewHolder holder;
		if (convertView != null) {
			// Get holder back...much faster than inflate
			holder = (ViewHolder) convertView.getTag();
		}
		else {
			// Inflate the layout according to the view type
			convertView = inflater.inflate(R.layout.help_topic_row, parent, false);
			
			// Creates a holder to avoid calling findViewById() to many times
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
				
			// The view holds a reference to the holder for later use.
			convertView.setTag(holder);
		}

		// Updates the values
		HelpTopic topic = filteredListTopics.get(position);
            
        holder.title.setText(topic.getTitle());

        return convertView;
	}
	
    private static class ViewHolder {
        TextView title;
	}

}
