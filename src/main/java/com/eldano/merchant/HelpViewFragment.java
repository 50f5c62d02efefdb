/*
 * Shows one help topic in a WebView by loading the topic's content URL, or "about:blank" when no
 * topic is set. The topic can be set before the view exists, and onCreateView then applies it. If
 * it is set while the view exists, the page loads at once. Across a rebuild of the fragment, only
 * the topic id is saved, and onCreateView looks the topic up again through the app's help
 * provider.
 */
package com.eldano.merchant;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.model.HelpTopic;

public class HelpViewFragment  extends SherlockFragment  {

	// --------------------------------------
	// Constants
	// --------------------------------------
	private static final String STATE_STARTING_TOPIC_ID = "topicId";
	
	// --------------------------------------
	// Members
	// --------------------------------------
	private EldanoActivity activity;
	/**
	 * Set in onAttach and used in onCreateView to look up a saved topic id.
	 */
	private EldanoApp eldanoApp;
	
	private View mainLayout;
	private WebView helpTopicContent;
	
	/**
	 * Survives the destruction of the view, so a topic set while no view exists is shown once
	 * onCreateView runs.
	 */
	private HelpTopic startingTopic;
	
	// --------------------------------------
	// Overriden methods
	// --------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Save sugared activity
		this.activity = (EldanoActivity) activity;
		this.eldanoApp = (EldanoApp) this.activity.getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save fragment state
		if (startingTopic != null) {
			// Only the id is saved. Without a topic nothing is written, and onCreateView then
			// reads a null id from the bundle.
			outState.putString(STATE_STARTING_TOPIC_ID, startingTopic.getId());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Create layout
		mainLayout = inflater.inflate(R.layout.help_view_fragment, null);

		// Get the web content view
		helpTopicContent = (WebView) mainLayout.findViewById(R.id.web_content);
		
		// Let's see if there's a starting topic
		if (savedInstanceState != null) {
			
			// Restore help topic
			String helpTopicId = savedInstanceState.getString(STATE_STARTING_TOPIC_ID);
			// When the fragment is rebuilt, this replaces any topic set earlier with the one
			// looked up from the saved id.
			startingTopic = eldanoApp.getDataProvider().getHelp().getHelpTopicbyId(helpTopicId);
		}
		
		// Data to UI
		this.resetUIToStartingTopic();
		
		return mainLayout;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mainLayout = null;
		// After this, resetUIToStartingTopic does nothing until a new view is created.
		helpTopicContent = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		activity = null;
		eldanoApp = null;
	}

	// --------------------------------------
	// Custom methods
	// --------------------------------------
	
	/**
	 * @return the startingTopic
	 */
	public HelpTopic getStartingTopic() {
		return startingTopic;
	}
	
	/**
	 * @param startingTopic the startingTopic to set
	 */
	public void setStartingTopic(HelpTopic startingTopic) {
		
		// Set startup topic
		this.startingTopic = startingTopic;
		
		// Data to UI
		this.resetUIToStartingTopic();
	}

	/**
	 * Shared by onCreateView and setStartingTopic, so the page always matches the last topic
	 * assigned.
	 */
	private void resetUIToStartingTopic() {

		// Skipped while there is no view. The topic is kept in the field and loaded later by
		// onCreateView.
		if (helpTopicContent != null) {
			
			// Let's see if we need to display anything
			String topicURL = "about:blank";
			// With no topic, the blank page clears whatever the WebView showed before.
			if (this.startingTopic != null) {
				topicURL = this.startingTopic.getContentURL();
			}
			
			helpTopicContent.loadUrl(topicURL);
		}
	}
}
