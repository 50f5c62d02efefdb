/*
 * Shows the sorted help topics in a list with a search field and a tutorial banner, and passes
 * taps on to a HelpListFragmentListener that the host sets. onAttach resolves the help provider,
 * and onCreateView builds a HelpListAdapter over the provider's sorted topics. Each edit of the
 * search text runs the adapter's filter, and a DataSetObserver on the adapter shows or hides the
 * "no content" text from the adapter's count. onDestroyView and onDetach drop the view, adapter
 * and listener references, which is why every callback checks for null before it acts.
 */
package com.eldano.merchant;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.HelpProvider;
import com.eldano.merchant.help.HelpListAdapter;
import com.eldano.model.HelpTopic;
import com.eldano.utils.ActivityUtils;

public class HelpListFragment extends SherlockFragment  {

	// --------------------------------------
	// Listener interface
	// --------------------------------------
	public interface HelpListFragmentListener {	
		/**
		 * Called when the tutorial banner is tapped, but only while a listener is set and the
		 * banner view still exists.
		 */
		public void onTutorialSelected();	
		/**
		 * Receives the topic at the tapped row, read through the adapter, so the row index refers
		 * to the current filtered list and not the full sorted list.
		 */
		public void onTopicSelected(HelpTopic topic);
	}
	
	// --------------------------------------
	// Private members
	// --------------------------------------
	private EldanoActivity activity;
	/**
	 * Resolved in onAttach, so it exists before onCreateView needs the help provider.
	 */
	private EldanoApp eldanoApp;
	private HelpProvider helpProvider;
	
	/**
	 * Set by the host through setFragmentListener. While it is null, taps on topics and on the
	 * banner are ignored, and onDetach clears it, so after reattaching the host must set it again.
	 */
	private HelpListFragmentListener fragmentListener;
	
	private View mainLayout;
	private View tutorialBanner;
	private EditText searchEditText;
	private ListView topicList;
	private TextView noContentText;
	
	/**
	 * Kept as fields so that onDestroyView can remove the same watcher and observer instances that
	 * onCreateView added.
	 */
	private SearchTextWatcher searchTextWatcher;
	private HelpTopicListDataObserver helpTopicListDataObserver;
	
	/**
	 * Its getCount gives the number of topics left after the current filter, which the empty-text
	 * check reads.
	 */
	private HelpListAdapter topicListAdapater;
	
	// --------------------------------------
	// Overriden methods
	// --------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Save sugared activity
		this.activity = (EldanoActivity) activity;
		// The host must be a EldanoActivity, otherwise this cast throws.
		this.eldanoApp = (EldanoApp) this.activity.getApplication();
		helpProvider = eldanoApp.getDataProvider().getHelp();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Create layout
		mainLayout = inflater.inflate(R.layout.help_list_fragment, null);
		
		// Set application version
		TextView versionTextView = (TextView) mainLayout.findViewById(R.id.version_name);
		versionTextView.setText(ActivityUtils.getDisplayVersionNumber(getActivity()));
		
		// Get reference members
		tutorialBanner = mainLayout.findViewById(R.id.tutorial_banner);
		searchEditText = (EditText) mainLayout.findViewById(R.id.help_edit_find);
		topicList = (ListView) mainLayout.findViewById(R.id.help_topic_list);
		noContentText = (TextView) mainLayout.findViewById(R.id.help_no_content);
		
		// Add list content
		topicListAdapater = new HelpListAdapter(activity, helpProvider.getSortedHelpTopics());
    	// The adapter starts with every sorted topic, and the search text narrows it later.
    	topicList.setAdapter(topicListAdapater);
		
    	// Add listeners
    	topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap before the host sets a listener, or after onDetach, does nothing.
				if (fragmentListener != null) {
					fragmentListener.onTopicSelected((HelpTopic) parent.getItemAtPosition(position));
				}
			}
		});
    	tutorialBanner.setOnClickListener(new View.OnClickListener() {
			
    		@Override
			public void onClick(View v) {
				HelpListFragment.this.onClickTutorialBanner();
			}
		});
    	
    	// Listen to text changes
    	searchTextWatcher = new SearchTextWatcher();
    	searchEditText.addTextChangedListener(searchTextWatcher);
    	
    	// Check empty text
    	noContentText.setVisibility(View.INVISIBLE);
    	// The empty text starts hidden and changes only when the adapter reports a change to its
    	// data, for example after a search filter runs.
    	helpTopicListDataObserver = new HelpTopicListDataObserver();
    	topicListAdapater.registerDataSetObserver(helpTopicListDataObserver);
    	
		return mainLayout;	
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mainLayout = null;
		tutorialBanner = null;
		// The watcher is removed before the field is nulled, so later edits cannot call back into
		// a fragment that has lost its views.
		searchEditText.removeTextChangedListener(searchTextWatcher);
		searchTextWatcher = null;
		searchEditText = null;
		noContentText = null;
		topicList = null;
		
		// The observer is unregistered before the adapter reference is dropped, so the adapter
		// holds no link back to this fragment.
		topicListAdapater.unregisterDataSetObserver(helpTopicListDataObserver);
		helpTopicListDataObserver = null;
		
		topicListAdapater = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Releasing the activity here lets the fragment outlive its host without holding on to it.
		activity = null;
		eldanoApp = null;
		
		fragmentListener = null;
	}

	// --------------------------------------
	// Other methods
	// --------------------------------------
	private void onClickTutorialBanner() {
		if (tutorialBanner != null && fragmentListener != null) {
			fragmentListener.onTutorialSelected();
		}
	}
	
	private void onSearchTextChanged() {
		if (searchEditText != null && topicListAdapater != null) {
			// The filter takes the whole current text. Android's Filter runs it off the main
			// thread, and the empty check is redone only when the adapter reports the filtered
			// result.
			topicListAdapater.getFilter().filter(searchEditText.getText().toString());
		}
	}
	
	private void onHelpTopicDisplayedListChanged() {
		
		if (noContentText != null && topicListAdapater != null) {
			
			// For example, a search that leaves 0 topics makes this true and shows the text, while
			// 3 topics hide it. INVISIBLE keeps the text's space in the layout.
			boolean isDisplayedListEmpty = !(topicListAdapater.getCount() > 0);
		
			// Show the empty text only when no topic is displayed
			if (isDisplayedListEmpty) {
				noContentText.setVisibility(View.VISIBLE);
			} else {
				noContentText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * @return the fragmentListener
	 */
	public HelpListFragmentListener getFragmentListener() {
		return fragmentListener;
	}

	/**
	 * @param fragmentListener the fragmentListener to set
	 */
	public void setFragmentListener(HelpListFragmentListener fragmentListener) {
		this.fragmentListener = fragmentListener;
	}
	
	// --------------------------------------
	// Inner classes
	// --------------------------------------
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit, so typing "pay" one letter at a time filters three times, and
			// each run replaces the one before it.
			HelpListFragment.this.onSearchTextChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}

	private class HelpTopicListDataObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			// Every change the adapter reports, including each filter result, reruns the
			// empty-text check.
			HelpListFragment.this.onHelpTopicDisplayedListChanged();
		}	
	}
}
