package com.eldano.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public class ViewUtils {

	/**
	 * Enables or disables the view and every view inside it.
	 */
	public static void setEnableRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setEnableRecursive(group.getChildAt(i), enabled);
			}
		}
	}
}
