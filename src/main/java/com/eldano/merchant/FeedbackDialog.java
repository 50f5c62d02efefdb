/*
 * Dialog fragment that collects feedback text plus problem and anonymous flags. Pressing Send
 * trims and validates the text, builds a Feedback, passes it to the listener given to
 * setDialogListener, hides the keyboard and dismisses. Text that is empty or only whitespace shows
 * an error on the field and leaves the dialog open.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eldano.model.Feedback;

/**
 * This popup is used to gather feedback from the user.
 */
public class FeedbackDialog extends DialogFragment {

	private static final String TAG = "FeedbackDialog";

	private LinearLayout mainLayout;

	private EditText txtFeedback;

	private CheckBox checkboxProblem;

	private CheckBox checkboxAnonymous;

	private Button btnSend;

	private DialogListener dialogListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mainLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);

		txtFeedback = (EditText) mainLayout.findViewById(R.id.feedback_text_details);
		checkboxProblem = (CheckBox) mainLayout.findViewById(R.id.feedback_checkbox_problem);
		checkboxAnonymous = (CheckBox) mainLayout.findViewById(R.id.feedback_checkbox_anonymous);

		btnSend = (Button) mainLayout.findViewById(R.id.feedback_button_send);
		// Send is a view inside the custom layout, not an AlertDialog button, so the dialog only
		// closes through the dismiss() call after validation.
		btnSend.setOnClickListener(new SendButtonListener());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.feedback_title);
		builder.setView(mainLayout);

		return builder.create();
	}

	public void setDialogListener(DialogListener listener) {
		dialogListener = listener;
	}

	class SendButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Trimmed first, so input of only spaces counts as empty.
			String text = txtFeedback.getText().toString().trim();

			if (text.equals("") == true) {
				txtFeedback.setError(getString(R.string.feedback_error_notext));
			} else {
				Feedback feedback = new Feedback();
				feedback.text = text;
				feedback.isProblem = checkboxProblem.isChecked();
				feedback.isAnonymous = checkboxAnonymous.isChecked();

				// Without a listener the feedback is dropped, but the dialog still closes.
				if (dialogListener != null) {
					dialogListener.onFeedbackGathered(feedback);
				}

				InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(txtFeedback.getWindowToken(), 0);

				dismiss();
			}
		}
	}

	public interface DialogListener {
		public void onFeedbackGathered(Feedback feedback);

	}
}
