/*
 * Checks two formatting paths under Robolectric. A settings screen given an alert frequency of 60
 * shows it as one hour but stores 60 in the default shared preferences. The currency format chosen
 * for country code CA on an fr-CA device matches the JDK's Canadian French currency format.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.eldano.model.ApplicationSetting;
import com.eldano.utils.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * How durations and prices are kept and shown: the alert frequency preference and the currency
 * of a Canadian business on a French device.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFormatTest {

	@Test
	public void alertFrequencyOfAnHourIsShownInHoursAndKeptInMinutes() {
		final ApplicationSetting settings = new ApplicationSetting();
		settings.alertUpdateFrequency = 60;
		final Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		// The settings screen reads its mode and the ApplicationSetting to edit from these extras.
		open.putExtra(SettingsActivity.INTENT_MODE, 0);
		open.putExtra(SettingsActivity.INTENT_APP, settings);
		final SettingsActivity screen = AppDriver.launch(SettingsActivity.class, open);

		assertTrue(AppDriver.screenText(screen).contains("1 " + screen.getString(R.string.common_metrics_hour)));
		// The text check proves that 60 is shown as 1 hour, and this read proves the stored unit
		// stayed minutes; the default 0 fails the test if nothing was written.
		assertEquals(60, PreferenceManager.getDefaultSharedPreferences(screen).getInt(AppSettingsFragment.KEY_PREF_UPDATE_FREQ, 0));
	}

	@Test
	@Config(qualifiers = "fr-rCA")
	public void canadianPricesOnAFrenchDeviceUseTheFrenchFormat() {
		FormatUtils.setCurrencyFormatByCountryString("CA");
		// Both sides format the same amount, 25, so any difference in symbol, separators or symbol
		// position fails the comparison.
		assertEquals(NumberFormat.getCurrencyInstance(Locale.CANADA_FRENCH).format(25), FormatUtils.getCurrencyFormat().format(25));
	}
}
