/*
 * Reformats a phone number in an EditText as the user types, using libphonenumber's as-you-type
 * formatter for one region. onTextChanged records which digit the edit ended on; afterTextChanged
 * then feeds every digit into the formatter, marks that digit, writes back the formatted text and
 * moves the cursor to the position remembered for it.
 */
package com.eldano.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberFormatter implements TextWatcher {
	
	private EditText editText;
	private AsYouTypeFormatter formatter;
	// The lastTypedDigitIndex is the index, counted among the digits only, of the last-typed numeric character in the text.
	// e.g. if the text is "555-1234" when the last numeric character is typed in, lastTypedDigitIndex is 6.
	private int lastTypedDigitIndex;	
	
	public PhoneNumberFormatter(EditText editText) {
		this(editText, FormatUtils.DefaultPhoneRegion);
	}

	public PhoneNumberFormatter(EditText editText, String regionCode) {
		this.editText = editText;
		this.lastTypedDigitIndex = 0;
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	    this.formatter = phoneUtil.getAsYouTypeFormatter(regionCode);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String initialText = s.toString();
		String changedText = initialText;
		// The formatter keeps the digits it has been given, so it is cleared and fed the whole
		// text on each change.
		formatter.clear();
		int digitCounter = 0;
	    for (int i = 0; i < s.length(); i++)
	    {
	    	Character c = s.charAt(i); 
	    	if (!Character.isDigit(c)) continue;
	    	if (digitCounter == lastTypedDigitIndex)
	    	{
		    	changedText = formatter.inputDigitAndRememberPosition(c.charValue());
	    	}
	    	else
	    	{
	    		changedText = formatter.inputDigit(c.charValue());
	    	}
	        digitCounter++;
	    }
	    
	    int rememberedPosition = formatter.getRememberedPosition();

	    if (!initialText.equals(changedText))
	    {
	    	editText.removeTextChangedListener(this);	// remove listener so it doesn't trigger again.
	    	s.replace(0, s.length(), changedText);
	    	editText.addTextChangedListener(this);
	    }

	    // This runs even when the text is unchanged, so the cursor is placed on every edit.
	    editText.setSelection(rememberedPosition);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Starting at -1 makes the count zero-based: inserting "5" after "555" (start 3, count 1)
		// gives 3.
		lastTypedDigitIndex = -1;
		for (int i = 0; i < start + count; i++)
		{
			Character c = s.charAt(i);
			if (Character.isDigit(c)) lastTypedDigitIndex++;
		}

	}

}
