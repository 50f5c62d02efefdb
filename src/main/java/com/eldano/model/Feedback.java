package com.eldano.model;

/**
 * Plain holder for feedback fields; the constructor sets nothing.
 */
public class Feedback {
	public String uiPath;
	public String viewState;
	public String text;		// problem description or suggestion text
	public boolean isProblem;
	public boolean isAnonymous;

	public Feedback() {;}
}
