/*
 * Drives the staff screen's services checklist against the backend: backend data is seeded through
 * signed calls, the app is worked through its views, and the saved result is read back from the
 * backend. The single test gives the signed-in owner one service and waits for the app to know it.
 * It then inserts a second service, so the checklist must fetch the services afresh when the staff
 * screen opens. The row and box helpers find checklist entries by the text of their name label
 * among the list view's current children.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Services of a staff member (StaffActivity, staff.ViewServices): the checklist shows the
 * business's services, with those of the staff member checked, and saves the new choice.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffServicesTest {

	@Test
	public void checklistShowsServicesAndSavesTheChoice() throws Exception {
		final EldanoApp app = AppDriver.app();
		final CalendarActivity calendar = AppDriver.signIn();
		// The signed-in profile's staff id is used both to seed and to read back the services of
		// the staff member on the screen.
		final int staffId = app.getSession().getProfile().staffId;
		final String haircut = service("Haircut");
		// Gives that staff member exactly one service before any screen opens, so Haircut is the
		// only box expected to be checked.
		AppDriver.postSigned("putStaff.php", "op", "update", "what", "services", "data",
				"{\"staff_id\":" + staffId + ",\"service_list\":[" + haircut + "]}");
		final StaffListActivity list = StaffListTest.openList(calendar);
		// Waits until the data provider holds exactly that one service, so Shave, inserted next,
		// is not yet known to the app.
		AppDriver.waitFor(() -> app.getDataProvider().getService().getServices().size() == 1, 10000);

		// A service added meanwhile (from another device) reaches the checklist of the staff screen.
		service("Shave");
		final StaffActivity staff = StaffListTest.openStaff(list, "Ann Owner");
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.staff_option_services_desc_one)));
		staff.findViewById(R.id.staff_option_services).performClick();
		// The checklist fills in asynchronously; waiting for the Shave row in particular, and not
		// just any row, shows that the freshly inserted service was fetched.
		assertTrue(AppDriver.waitFor(() -> row(staff, "Shave") != null, 10000));
		assertTrue(box(staff, "Haircut").isChecked());
		assertFalse(box(staff, "Shave").isChecked());

		// Swaps the choice, Shave on and Haircut off, so the saved list should hold Shave alone.
		box(staff, "Shave").performClick();
		box(staff, "Haircut").performClick();
		AppDriver.done(staff);
		// Done saves the checklist, and the backend is polled for up to 10 seconds until it lists
		// exactly one service, named Shave; JSON or call errors are rethrown unchecked from the
		// condition.
		assertTrue(AppDriver.waitFor(() -> {
			try {
				final JSONArray stored = AppDriver.postSigned("getStaff.php", "what", "services", "staff_id", "" + staffId).getJSONArray("services");
				return stored.length() == 1 && stored.getJSONObject(0).getString("name").equals("Shave");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 10000));
		assertTrue(AppDriver.waitFor(AppDriver::answered, 10000));
		AppDriver.home(staff);
		// Back at the summary, the one-service wording still holds because one service is still
		// assigned.
		assertEquals(StaffFragment.ViewState.Summary, StaffListTest.fragment(staff).getViewState());
		assertTrue(AppDriver.screenText(staff).contains(staff.getString(R.string.staff_option_services_desc_one)));
	}

	/** Inserts an online service in the signed-in business; returns its id. */
	private static String service(final String name) throws Exception {
		// Inserts the service straight into the backend with duration 30, price 20 and status 1,
		// and returns the new id as a string ready to splice into a JSON list.
		return "" + AppDriver.postSigned("putService.php", "op", "insert", "what", "service", "data",
				"{\"name\":\"" + name + "\",\"duration\":30,\"price\":20,\"status\":1}").getJSONObject("data").getInt("service_id");
	}

	/** The checklist row that shows the named service, or null. */
	private static View row(final StaffActivity staff, final String name) {
		// Only children the list view currently holds are searched, and rows without a name label
		// are skipped.
		final ExpandableListView rows = (ExpandableListView) staff.findViewById(R.id.service_list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			final TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.service_list_name);
			if (label != null && label.getText().toString().equals(name)) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Throws a NullPointerException when no row shows the name, which is why the test waits for
	 * the Shave row first.
	 */
	private static CheckBox box(final StaffActivity staff, final String name) {
		return (CheckBox) row(staff, name).findViewById(R.id.service_list_selected);
	}
}
