/*
 * Shows a list of profiles and reports the tapped one to a flow listener. Callers fill the list
 * returned by getList and then call update to redraw it; the adapter reads that same list for its
 * count, items and rows, so the displayed order and the reported profile always match. init must
 * run before onAttachedToFlipper or update, since both use the views and adapter it sets up.
 */
package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldano.merchant.R;
import com.eldano.model.Profile;

import java.util.ArrayList;

public class ViewProfiles extends AccountView {
	
	private static final String TAG = "ViewProfiles";
	
	private Context activityContext;
	/**
	 * Owned by this view but filled by callers through getList; changes appear only after update
	 * notifies the adapter.
	 */
	private ArrayList<Profile> listProfiles;
	private ProfileListAdapter profileAdapter;
	private TextView lblTitle;
	private TextView lblMessage;
	private ListView listviewProfiles;	
	private ItemSelectedHandler handlerProfiles;
	private AccountEvents.FlowListener flowListener;
	
	public ViewProfiles(Context context) {
		super(context);
		
		createLayout(context);
	}
	
	public ViewProfiles(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		createLayout(context);
	}
	
	public ViewProfiles(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		createLayout(context);
	}
	
	/**
	 * activityContext is set here because the adapter created in init needs it to obtain the
	 * layout inflater.
	 */
	private void createLayout(Context context) {
		activityContext = context;
		listProfiles = new ArrayList<Profile>();
		handlerProfiles = new ItemSelectedHandler();
	}
	
	/**
	 * Looks up the title, message and list views, then binds the item handler and a new adapter to
	 * the list. It always returns true.
	 */
	public boolean init(FragmentActivity activity) {
		lblTitle = (TextView) findViewById(R.id.profiles_title);
		lblMessage = (TextView) findViewById(R.id.profiles_message);
		listviewProfiles = (ListView) findViewById(R.id.profiles_list);
		listviewProfiles.setOnItemClickListener(handlerProfiles);
		profileAdapter = new ProfileListAdapter();
		listviewProfiles.setAdapter(profileAdapter);

		return true;
	}
	
	@Override
	public void onAttachedToFlipper() {	
		super.onAttachedToFlipper();

		lblTitle.setText(R.string.account_profiles_title);
		lblMessage.setText(R.string.account_profiles_message);
	}
	
	public ArrayList<Profile> getList() {
		return listProfiles;
	}
	
	public void update() {
		profileAdapter.notifyDataSetChanged();
	}
	
	public void setOnFlowEventListener(AccountEvents.FlowListener listener) {
		flowListener = listener;
	}
	
	/**
	 * Clearing the list makes the adapter report zero rows to anything that still queries it.
	 */
	public void destroy() {
		activityContext = null;
		listProfiles.clear();
		lblTitle = null;
		lblMessage = null;
		listviewProfiles = null;
		profileAdapter = null;
		handlerProfiles = null;
		flowListener = null;
	}
	
	/*
	 * Event Handlers
	 */
   	class ItemSelectedHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes listProfiles directly, in the same way getItem does. If no listener
			// is set, the tap is ignored.
			if (flowListener != null) flowListener.onProfileSelected(listProfiles.get(position));			
		}
    }
   	
	/**
	 * Caches a row's four text views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView id;
		TextView name;
		TextView business;
		TextView titlePosition;
    }
   	
	class ProfileListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		public ProfileListAdapter() {
			inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				convertView = inflater.inflate(R.layout.profile_list_entry, parent, false);
				
				holder = new ViewHolder();
				holder.id = (TextView) convertView.findViewById(R.id.profile_entry_id);
				holder.name = (TextView) convertView.findViewById(R.id.profile_entry_fullname);
				holder.business = (TextView) convertView.findViewById(R.id.profile_entry_business);
				holder.titlePosition = (TextView) convertView.findViewById(R.id.profile_entry_position);
				
				convertView.setTag(holder);						
			}
			
			Profile profile = listProfiles.get(position);
			holder.id.setText(String.valueOf(position+1));
			holder.name.setText(profile.firstName + " " + profile.lastName);
			holder.business.setText(profile.businesName);
			holder.titlePosition.setText(profile.position);
			
			return convertView;
		}
		
		@Override
		public int getCount() {
            return listProfiles.size();
		}

		@Override
		public Object getItem(int position) {
            return listProfiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it is not stable when the list changes.
			return position;
		}		
	}
}
