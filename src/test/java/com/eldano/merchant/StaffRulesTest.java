/*
 * Changes a staff member's appointment rules on the settings screen and checks they reach the
 * backend. StaffActivity starts SettingsActivity for a result, the test starts it from the
 * captured intent, sets three preferences, presses Home, and hands the result back to
 * StaffActivity by hand. The stored rules are then read back by staff id, and a second staff
 * member who has not taken the invite is checked to be offered a single reception mode.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Appointment rules of a staff member (StaffActivity, SettingsActivity in staff mode): the
 * rules are changed on the settings screen, sent back on Home and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffRulesTest {

	@Test
	public void rulesAreChangedAndSaved() throws Exception {
		final CalendarActivity calendar = AppDriver.signIn();
		StaffListTest.insert("Bob", "Barber");
		final StaffListActivity list = StaffListTest.openList(calendar);
		// Ann Owner is the signed-in staff member, so her id comes from the session below.
		final StaffActivity ann = StaffListTest.openStaff(list, "Ann Owner");
		ann.findViewById(R.id.staff_option_appointment_rules).performClick();
		// The request is captured so the settings activity can be entered now and its result
		// delivered to ann later.
		final ShadowActivity.IntentForResult request = shadowOf(ann).getNextStartedActivityForResult();
		final SettingsActivity settings = AppDriver.enter(request);
		assertTrue(AppDriver.screenText(settings).contains(settings.getString(R.string.staff_settings_title)));

		// Tapping the check row turns overtime on, as the stored true below confirms.
		tapPreference(settings, "Accept overtime");
		tapPreference(settings, "Time interval");
		// The fourth interval choice is stored as staff_time_interval 30.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		AppDriver.idle();
		tapPreference(settings, "Reception mode");
		// Ann is offered two reception modes.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppDriver.idle();
		assertTrue(AppDriver.screenText(settings).contains(settings.getResources().getStringArray(R.array.staff_settings_comm_preferences_choices)[1]));
		// Home closes the settings screen, which lets its result be handed back.
		AppDriver.home(settings);
		assertTrue(settings.isFinishing());
		// The result is delivered to ann by hand; ann then saves the rules and toasts.
		AppDriver.reply(ann, request, settings);
		assertTrue(AppDriver.waitFor(() -> ShadowToast.showedToast(ann.getString(R.string.common_message_appointment_rules_updated)), 10000));
		final int annId = AppDriver.app().getSession().getProfile().staffId;
		final JSONObject stored = rules(annId);
		assertEquals(true, stored.getBoolean("staff_accept_overtime"));
		assertEquals(30, stored.getInt("staff_time_interval"));
		assertEquals(1, stored.getInt("staff_comm_preference"));

		// A staff member who has not taken the invite can only get the first reception mode.
		AppDriver.home(ann);
		final StaffActivity bob = StaffListTest.openStaff(list, "Bob Barber");
		bob.findViewById(R.id.staff_option_appointment_rules).performClick();
		// Bob's settings are only inspected, so no result needs to be captured or replied.
		final SettingsActivity bobSettings = (SettingsActivity) AppDriver.follow();
		tapPreference(bobSettings, "Reception mode");
		final AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, modes.getListView().getCount());
		assertEquals(bob.getResources().getStringArray(R.array.staff_settings_comm_preferences_choices)[0],
				((TextView) modes.getListView().getAdapter().getView(0, null, modes.getListView())).getText().toString());
	}

	/** Taps the row of the settings screen that shows the title (scrolled to as needed). */
	private static void tapPreference(final Activity settings, final String title) {
		// Items are read from the adapter, not from child views, so rows not attached are matched
		// too.
		final ListView rows = (ListView) settings.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(String.valueOf(((Preference) rows.getItemAtPosition(i)).getTitle()))) {
				rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
				AppDriver.idle();
				return;
			}
		}
		// An unmatched title fails the test instead of passing silently.
		throw new AssertionError("No preference " + title);
	}

	/** The stored appointment rules of the staff member, by name. */
	private static JSONObject rules(final int staffId) throws Exception {
		// Posts a signed settings request for the given staff id.
		final JSONArray settings = AppDriver.postSigned("getStaff.php", "what", "settings", "staff_id", "" + staffId).getJSONArray("settings");
		final JSONObject rules = new JSONObject();
		for (int i = 0; i < settings.length(); i++) {
			// Each name/value pair becomes one key of the result, keeping the value's JSON type so
			// getBoolean and getInt work; a repeated name keeps its last value.
			rules.put(settings.getJSONObject(i).getString("name"), settings.getJSONObject(i).get("value"));
		}
		return rules;
	}
}
