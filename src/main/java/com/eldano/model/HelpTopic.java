/*
 * Holds a help topic's id, title and content URL. The constructor sets them, and afterwards they
 * are only read through getters.
 */
package com.eldano.model;

public class HelpTopic {

	private String id;
	private String title;
	private String contentURL;

	public HelpTopic(String id, String title, String contentURL) {
		this.id = id;
		this.title = title;
		this.contentURL = contentURL;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContentURL() {
		return contentURL;
	}

}
