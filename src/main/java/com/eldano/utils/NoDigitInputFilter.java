package com.eldano.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * An input filter that drops every digit typed or pasted into a field.
 */
public class NoDigitInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = null;

		for (int i = start; i < end; i++) {
			if (Character.isDigit(source.charAt(i))) {
				// The first digit found starts the filtered copy of what came before it.
				if (kept == null) {
					kept = new StringBuilder(source.subSequence(start, i));
				}
			}
			else if (kept != null) {
				kept.append(source.charAt(i));
			}
		}

		// null keeps the input as it is.
		return kept;
	}
}
