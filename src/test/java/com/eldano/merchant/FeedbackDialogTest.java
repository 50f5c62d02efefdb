/*
 * Opens the feedback dialog from a bill's options menu and checks that blank text is refused with
 * an error while the dialog stays open. It then sends a problem report and an anonymous feedback.
 * Each send waits for both the success toast and the removal of the dialog fragment. The stored
 * record is then matched by a regular expression on its kind, merchant id, text and screen path.
 */
package com.eldano.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

/**
 * Feedback (putSystem.php what=feedback or problem) from a screen's options menu; its text
 * is required.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {

	@Test
	public void feedbackNeedsTextAndSendsAProblemOrAnonymousFeedback() throws Exception {
		final BillActivity bill = BillListTest.openBill(AppDriver.signIn());
		Dialog dialog = open(bill);
		final EditText text = (EditText) dialog.findViewById(R.id.feedback_text_details);
		// A text of spaces alone counts as no text and gets the error.
		text.setText("   ");
		dialog.findViewById(R.id.feedback_button_send).performClick();
		assertEquals(bill.getString(R.string.feedback_error_notext), text.getError().toString());
		assertTrue(dialog.isShowing());

		// System.nanoTime() makes the text unique, so the pattern cannot match a record stored by
		// an earlier run.
		final String problem = "The total is wrong " + System.nanoTime();
		send(bill, dialog, problem, R.id.feedback_checkbox_problem);
		final String merchant = String.valueOf(AlertListTest.profile().merchId);
		assertStored("problem", merchant, problem, "BillActivity/[^\"]*/DetailsRo");

		final String anonymous = "Nice screen " + System.nanoTime();
		send(bill, open(bill), anonymous, R.id.feedback_checkbox_anonymous);
		// Anonymous feedback is stored with merchant id 0 instead of the profile's id.
		assertStored("feedback", "0", anonymous, "BillActivity/[^\"]*/DetailsRo");
	}

	private static Dialog open(final BillActivity bill) {
		// Toasts are reset first, so the success toast awaited in send comes from this dialog and
		// not from an earlier one.
		ShadowToast.reset();
		AppDriver.tapMenu(bill, R.id.subitem_options_feedback);
		assertTrue(AppDriver.waitFor(() -> bill.getSupportFragmentManager().findFragmentByTag("feedback") != null, 5000));
		return ((FeedbackDialog) bill.getSupportFragmentManager().findFragmentByTag("feedback")).getDialog();
	}

	private static void send(final BillActivity bill, final Dialog dialog, final String words, final int checkbox) {
		((EditText) dialog.findViewById(R.id.feedback_text_details)).setText(words);
		((CheckBox) dialog.findViewById(checkbox)).setChecked(true);
		dialog.findViewById(R.id.feedback_button_send).performClick();
		assertTrue(AppDriver.waitFor(() -> bill.getString(R.string.feedback_toast_success).equals(ShadowToast.getTextOfLatestToast())
				&& bill.getSupportFragmentManager().findFragmentByTag("feedback") == null, 20000));
	}

	/** Checks that the backend received the feedback of that kind, merchant id, text and screen. */
	private static void assertStored(final String what, final String merchant, final String words, final String screen) throws Exception {
		final String stored = AppDriver.post("feedback");
		// The kind and text go into the pattern as they are, so they must hold no regex special
		// characters; [^}]* skips any other fields between merch_id and text.
		assertTrue(stored, Pattern.compile("\\{\"what\":\"" + what + "\",\"data\":\\{\"merch_id\":" + merchant + ",[^}]*\"text\":\""
				+ words + "\",\"ui_path\":\"" + screen + "\"\\}").matcher(stored).find());
	}
}
