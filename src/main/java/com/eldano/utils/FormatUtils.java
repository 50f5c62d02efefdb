package com.eldano.utils;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.eldano.merchant.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Contains utility methods for formatting various data types.
 */
public class FormatUtils {
	// Regex matches postal code of the form H3G 0B5 or H3G0B5.
	public static final String REGEX_PC = "[abceghjklmnprstvxyABCEGHJKLMNPRSTVXY][0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ](?: )?[0-9][abceghjklmnprstvwxyzABCEGHJKLMNPRSTVWXYZ][0-9]$";
	/**
	 * Five digits only; the ZIP+4 form with a hyphenated suffix is not covered.
	 */
	public static final String REGEX_ZIP = "\\d{5}";
	
	/**
	 * Null until setDisplayLocale runs. The display date formats stay null until then as well, so
	 * it must be called before any of their getters.
	 */
	private static Locale displayLocale = null;
	private static NumberFormat currencyFormat;

	
	/**
	 * Fixed to Locale.US so the digits and the pattern never change with the display locale.
	 */
	private static DateFormat dateFormatSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	private static DateFormat timeBackendFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	private static DateFormat dateFormatFullDateTime;
	private static DateFormat dateFormatDatePicker;
	private static DateFormat dateFormatShortDateTime;
	private static DateFormat dateFormatShortTime;
	private static DateFormat dateFormatShortDate;
	private static DateFormat dateFormatMediumDate;
	private static DateFormat dateFormatLongDate;
	private static DateFormat dateFormatShortMonthYear;
	private static DateFormat dateFormatShortDayOfWeek;
	
	public static String DefaultPhoneRegion = "CA";

	// Sets the desired display locale, which can affect the way currency and dates appear.
	public static void setDisplayLocale(Locale locale)
	{
		// Assigned first because the following lines read it back through getDisplayLocale().
		displayLocale = locale;
		
		// Replaces any format set earlier through setCurrencyFormat or
		// setCurrencyFormatByCountryString.
		currencyFormat = NumberFormat.getCurrencyInstance(displayLocale);

		// The short time, month-year, weekday and picker patterns are the same for every locale;
		// only the month and weekday names they print follow it.
		dateFormatShortTime = new SimpleDateFormat("HH:mm", FormatUtils.getDisplayLocale());
		dateFormatShortMonthYear = new SimpleDateFormat("MMM yy", FormatUtils.getDisplayLocale());
		dateFormatShortDayOfWeek = new SimpleDateFormat("E", FormatUtils.getDisplayLocale());
		dateFormatShortDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, FormatUtils.getDisplayLocale());
		dateFormatDatePicker = new SimpleDateFormat("E MMMM d @ HH:mm", FormatUtils.getDisplayLocale());

		// equals needs an exact language and country match, so en_US or fr_FR, for example, take
		// the last branch.
		if (displayLocale.equals(Locale.CANADA))
		{
			// canada-english locale has a comma after the weekday and before the year
			dateFormatFullDateTime = new SimpleDateFormat("E, MMM d, yyyy HH:mm", displayLocale);
			dateFormatShortDate = new SimpleDateFormat("MMM d", displayLocale);
			dateFormatMediumDate = new SimpleDateFormat("E, MMM d", displayLocale);
			dateFormatLongDate = new SimpleDateFormat("E, MMMM d, yyyy", displayLocale);
		}
		else if (displayLocale.equals(Locale.CANADA_FRENCH))
		{
			dateFormatFullDateTime = new SimpleDateFormat("E d MMM, yyyy HH:mm", displayLocale);
			dateFormatShortDate = new SimpleDateFormat("d MMM", displayLocale);
			dateFormatMediumDate = new SimpleDateFormat("E d MMM", displayLocale);
			dateFormatLongDate = new SimpleDateFormat("E d MMMM, yyyy", displayLocale);
		}
		else
		{
			dateFormatFullDateTime = new SimpleDateFormat("E MMMM d, yyyy HH:mm", displayLocale);
			dateFormatShortDate = new SimpleDateFormat("MMM d", displayLocale);
			dateFormatMediumDate = new SimpleDateFormat("E MMM d", displayLocale);
			dateFormatLongDate = new SimpleDateFormat("E MMMM d, yyyy", displayLocale);
		}

	}

	/**
	 * country must not be null, since a switch on a null String throws NullPointerException. Codes
	 * other than CA and US fall back to the display locale.
	 */
	public static void setCurrencyFormatByCountryString(String country) {
		Locale locale;
		switch (country){
			case "CA":
				if (Locale.getDefault().getDisplayLanguage().equals("fran\u00e7ais"))		// Language is french Canadian
					locale = Locale.CANADA_FRENCH;
				else
					locale = Locale.CANADA;
				break;
			case "US":
				locale = Locale.US;
				break;
			default:
				locale = displayLocale;
		}
		setCurrencyFormat(NumberFormat.getCurrencyInstance(locale));
	}
	
	public static Locale getDisplayLocale()
	{
		return displayLocale;
	}
	
	public static Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumberStr)
	{
		return parsePhoneNumber(phoneNumberStr, DefaultPhoneRegion);
	}
	
	public static DateFormat getDateFormatSQL() {
		return dateFormatSQL;
	}

	public static DateFormat getTimeBackendFormat()
	{
		return timeBackendFormat;
	}
	
	public static DateFormat getDateFormatFullDateTime() {
		return dateFormatFullDateTime;
	}

	public static DateFormat getDateFormatDatePicker() {
		return dateFormatDatePicker;
	}

	public static DateFormat getDateFormatShortDateTime() {
		return dateFormatShortDateTime;
	}

	public static DateFormat getDateFormatShortDate() {
		return dateFormatShortDate;
	}

	public static DateFormat getDateFormatMediumDate() {
		return dateFormatMediumDate;
	}

	public static DateFormat getDateFormatLongDate() {
		return dateFormatLongDate;
	}

	public static DateFormat getDateFormatShortTime() {
		return dateFormatShortTime;
	}

	public static DateFormat getDateFormatShortMonthYear() {
		return dateFormatShortMonthYear;
	}

	public static DateFormat getDateFormatShortDayOfWeek() {
		return dateFormatShortDayOfWeek;
	}


	public static NumberFormat getCurrencyFormat() {
		return currencyFormat;
	}

	public static void setCurrencyFormat(NumberFormat currencyFormat) {
		FormatUtils.currencyFormat = currencyFormat;
	}
	
	/**
	 * Returns null instead of throwing when the input cannot be parsed; every caller here tests
	 * for null.
	 */
	public static Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumberStr, String defaultRegion)
	{
		Phonenumber.PhoneNumber phoneNum = null;
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		 
		try {
			phoneNum = phoneUtil.parse(phoneNumberStr, defaultRegion);
		} catch (NumberParseException e) {
			phoneNum = null;
		}
		
		return phoneNum;
	}
	
	/**
	 * Converts a phone number from format entered by user to the internal E.164 format,
	 * interpreting it in DefaultPhoneRegion unless it is written in an international format.
	 * 
	 * @param phoneNumberStr  The phone number as entered by the user.  It does not need to be in the correct format; that's why we are converting it :)
	 * @return  The user-entered string phone number, normalized to E.164, or an empty string if it cannot be parsed.
	 */
	public static String phoneNumberToInternalFormat(String phoneNumberStr)
	{
		return phoneNumberToInternalFormat(phoneNumberStr, DefaultPhoneRegion);
	}
	
	/**
	 * Converts a phone number from format entered by user to the internal E.164 format.
	 * 
	 * @param phoneNumberStr  The phone number as entered by the user.  It does not need to be in the correct format; that's why we are converting it :)
	 * @param defaultRegion  The region to use in interpreting the user-entered number.  If the user specifies his number in an international format (e.g. +1 555 555 5555)
	 * 		then this parameter is ignored; otherwise the user-entered string is interpreted as being in defaultRegion.
	 * @return  The user-entered string phone number, normalized to E.164, or an empty string if it cannot be parsed.
	 */
	public static String phoneNumberToInternalFormat(String phoneNumberStr, String defaultRegion)
	{
		Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(phoneNumberStr, defaultRegion);
		
		if (phoneNumber == null)
			return "";
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// For example, "(514) 555-0100" read in region CA becomes "+15145550100".
		String phoneNumberInternal = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		return phoneNumberInternal;
	}
	
	public static String phoneNumberFromInternalFormat(String phoneNumberInternalStr) {
		return phoneNumberFromInternalFormat(phoneNumberInternalStr, DefaultPhoneRegion);
	}
	
	public static String phoneNumberFromInternalFormat(String phoneNumberInternalStr, String defaultRegion)
	{
		Phonenumber.PhoneNumber phoneInternalNumber = parsePhoneNumber(phoneNumberInternalStr, defaultRegion);
		if (phoneInternalNumber == null)
			return "";

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumberUtil.PhoneNumberType phoneType = phoneUtil.getNumberType(phoneInternalNumber);
		// Toll-free numbers keep the country code, e.g. "+1 800-555-0100". All others are shown in
		// national format, e.g. "(514) 555-0100".
		if (phoneType == PhoneNumberUtil.PhoneNumberType.TOLL_FREE){
			return phoneUtil.format(phoneInternalNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		}else {
			return phoneUtil.format(phoneInternalNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		}
	}
	
	public static boolean validatePhoneNumberField(EditText textField, boolean required)	{
		return validatePhoneNumberField(textField, required, DefaultPhoneRegion);
	}
	
	public static boolean validatePhoneNumberField(EditText textField, boolean required, String defaultRegion)
	{
		if (textField == null) throw new IllegalArgumentException("textField cannot be null");
		
		boolean valid = true;
		String phoneString = textField.getText().toString().trim();
		// phoneString is already trimmed. An empty optional field is valid and skips parsing. An
		// empty required field fails to parse and gets the invalid-number message.
		if (required || !phoneString.trim().equals("")){
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumber = FormatUtils.parsePhoneNumber(phoneString, defaultRegion);
			if (phoneNumber == null){
				String errorString = textField.getContext().getString(R.string.error_phone_invalid);
				// The message ends with the region's example number in national format as a hint.
				errorString += phoneUtil.format(phoneUtil.getExampleNumber(defaultRegion), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				textField.setError(errorString);
				valid = false;
			} else if (phoneUtil.getLengthOfNationalDestinationCode(phoneNumber) == 0){
				String errorString = textField.getContext().getString(R.string.error_phone_invalid);
				errorString += phoneUtil.format(phoneUtil.getExampleNumber(defaultRegion), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				textField.setError(errorString);
				valid = false;
			} else{
				textField.setError(null);
			}
		}

		return valid;
	}



	public static boolean isValidEmail(String email)
	{
		// email must not be null.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidPhone(String phone)
	{
		return Patterns.PHONE.matcher(phone).matches();
	}


	public static boolean validateEmailField(EditText textField, boolean required)
	{
		if (textField == null) throw new IllegalArgumentException("textField cannot be null");
		
		boolean valid = true;
		String emailString = textField.getText().toString().trim();
		// emailString is trimmed, so whitespace-only input counts as empty. An empty optional
		// field returns true and leaves the current error as it is.
		if (emailString.equals("")){
			if (required){
				String errorString = textField.getContext().getString(R.string.common_error_field_required);
				textField.setError(errorString);
				valid = false;
			}
		} else if (!FormatUtils.isValidEmail(emailString)){
			String errorString = textField.getContext().getString(R.string.common_error_email_invalid);
			textField.setError(errorString);
			valid = false;
		} else{
			textField.setError(null);
		}
		return valid;
	}
	
	
	/**
	 * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 is always Sunday, whatever the
	 * locale's first day of the week.
	 */
	public static String[] getDayOfWeekShortNames(){
		String[] shortNames = new String[7];
		Calendar calendar = Calendar.getInstance();
		for (int day= 1; day <= 7; day++){
			calendar.set(Calendar.DAY_OF_WEEK, day);
			shortNames[day-1] = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, FormatUtils.getDisplayLocale());
		}
		return shortNames;
	}

	
	/* Helper method to format number of minutes as a readable string. */
	public static String formatDurationFromString(Context context, String duration){
		// Input that is not an integer, including null or "1.5", becomes 0 minutes.
		return makeDurationReadable(context, parseInt(duration, 0));
	}
	

	public static String makeDurationReadable(Context context, int minutes){
		String durationString;
		String hourString;
		String minuteString;
		
		// Whole hours: 60 gives "1 hour" and 180 gives "3 hours". 0 also lands here and gets the
		// singular hour word.
		if (minutes%60 == 0){
			int hours = minutes / 60;
			if (minutes < 2*60) {
				hourString = context.getString(R.string.common_metrics_hour);
			}else {
				hourString = context.getString(R.string.common_metrics_hours);
			}
			durationString = String.format(FormatUtils.getDisplayLocale(), "%d %s", hours, hourString);
		}else {
			// Over an hour and on a quarter hour: 75 gives "1 hour 15 minutes" and 150 gives "2
			// hours 30 minutes". Anything else is shown in minutes only, e.g. 45 gives "45
			// minutes" and 70 gives "70 minutes".
			if (minutes > 60 && minutes%15 == 0){
				int hours = minutes / 60;
				if (minutes < 2*60) {
					hourString = context.getString(R.string.common_metrics_hour);
				}else {
					hourString = context.getString(R.string.common_metrics_hours);
				}
				// hours is reused here for the leftover minutes and only chooses the minute word.
				hours = minutes % 60;
				if (hours <= 1) {
					minuteString = context.getString(R.string.common_metrics_minute);
				}else {
					minuteString = context.getString(R.string.common_metrics_minutes);
				}
				durationString = String.format(FormatUtils.getDisplayLocale(), "%d %s %d %s", minutes/60, hourString, minutes % 60, minuteString);
				
			}else {
				// Values of 1 or less, negatives included, take the singular word.
				if (minutes <= 1) {
					minuteString = context.getString(R.string.common_metrics_minute);
				}else {
					minuteString = context.getString(R.string.common_metrics_minutes);
				}
				durationString = String.format(FormatUtils.getDisplayLocale(), "%d %s", minutes, minuteString);
			}

		}
		return durationString;
	}
	
	
	/* Helper method to parse monetary value, discarding any illegal characters. */
	public static float parseCurrency(String toParse, float defaultValue)
	{
		// toParse must not be null. The currency format's thousands separator is dropped, commas
		// become periods and every other character that is not a digit or period is dropped:
		// "$1,234.56" gives 1234.56, "12,50 $" gives 12.5 and "-5" gives 5.0. Input with no digits
		// returns defaultValue.
		float floatValue = defaultValue;
		char grouping = ((DecimalFormat) getCurrencyFormat()).getDecimalFormatSymbols().getGroupingSeparator();
		String currency = toParse.replace(String.valueOf(grouping), "").replace(",", ".");
		currency = currency.replaceAll("[^0-9.]", "").trim();
		try
		{
			Double value = Double.valueOf(currency);
			// This is a floor, not rounding: 3.999 becomes 3.99.
			value = BigDecimal.valueOf(value).setScale(2, RoundingMode.FLOOR).doubleValue(); // truncate to 2 decimal points
			floatValue = (float) value.doubleValue();
		}
		catch(NumberFormatException e)
		{
		}
		return floatValue;
	}

	public static String formatCurrencyFromString(String amount) {
		// A null or unparseable amount formats as zero. A currency format must have been set
		// first.
		double amountD = parseDouble(amount, 0.0);
		return getCurrencyFormat().format(amountD);
	}

	
	
	/* Parse a string to an double, returning a default if it's not possible */
	public static double parseDouble(String value, double defaultValue)
	{
		double doubleValue = defaultValue;
		try
		{
			// Catching Exception also covers the NullPointerException thrown for null, so null
			// yields defaultValue.
			doubleValue = Double.parseDouble(value);
		}
		catch(Exception e){}
		
		return doubleValue;
	}
	
	public static float parseFloat(String value, float defaultValue)
	{
		float floatValue = defaultValue;
		try
		{
			// null, empty and non-numeric input all yield defaultValue.
			floatValue = Float.parseFloat(value);
		}
		catch(Exception e){}
		
		return floatValue;
	}

	
	/* Parse a string to an integer, returning a default if it's not possible */
	public static int parseInt(String value, int defaultValue)
	{
		int intValue = defaultValue;
		try
		{
			// null, empty input, decimals such as "1.5" and values outside the int range all
			// return defaultValue.
			intValue = Integer.parseInt(value);
		}
		catch(Exception e){}
		
		return intValue;
	}


	/**
	 * Once the field loses focus, pads or rounds the amount to the current currency format's
	 * maximum fraction digits, e.g. "5" becomes "5.00" when that maximum is 2. Text that is not a
	 * plain number is left as typed.
	 */
	public static void setCurrencyFormat(final EditText edit)
	{
		// Reformat when it loses focus:
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					EditText editLocal = (EditText)v;
					// Setting the same text again fires afterTextChanged now that the field has
					// lost focus, so the formatting below runs.
					editLocal.setText(editLocal.getEditableText().toString());
				}
			}
		});

		// Format the value to the currency's number of decimal places
		final EditText localEdit = edit;
		edit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (localEdit.hasFocus()) return; // ignore if we're editing it, so we don't stomp on the user

				String textValue = localEdit.getEditableText().toString();
				int maxDecimal = FormatUtils.getCurrencyFormat().getMaximumFractionDigits();
				String format = "%." + maxDecimal + "f";

				try
				{

					double value = Double.parseDouble(textValue);
					// Locale.US keeps a period as the decimal mark, so the output parses again
					// with Double.parseDouble.
					String textFormatted = String.format(Locale.US, format, value);

					if (!textValue.equals(textFormatted))
					{
						// Avoid endless recursion by temporarily removing listener
						localEdit.removeTextChangedListener(this);
						localEdit.setText(textFormatted);
						localEdit.addTextChangedListener(this);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public static String removeAccents(String string) {
		// NFD splits an accented letter into its base letter and a combining mark, and the marks
		// are then removed: "é" becomes "e".
		return Normalizer.normalize(string, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static void appendInputFilter(EditText editText, InputFilter filter) {
		InputFilter[] newFilters;
		InputFilter[] filters = editText.getFilters();
		// Existing filters keep their order and the new one runs last. Adding the same filter
		// twice puts it in twice.
		newFilters = new InputFilter[filters.length + 1];
		for (int i = 0; i < filters.length; i++) {
			newFilters[i] = filters[i];
		}
		newFilters[filters.length] = filter;
		editText.setFilters(newFilters);
	}
}
