/*
 * Asks for an email address and hands the stored API key to an email app. onCreateDialog inflates
 * the layout and wires the send button, and setApiKey supplies the key, which is read only when
 * the message is built. A valid address leads the listener to build a send intent, start it, hide
 * the keyboard and dismiss the dialog. An empty or malformed address puts an error on the field
 * and leaves the dialog open.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eldano.utils.FormatUtils;

/**
 * Dialog to collect an email address to share the API key with
 */
public class ShareApiDialog extends DialogFragment {

	private static final String TAG = "ShareApiDialog";

	private LinearLayout mainLayout;
	private String apiKey;

	private EditText txtEmail;
	private Button btnSend;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Create main layout
		mainLayout = (LinearLayout) getActivity()
				.getLayoutInflater()
				.inflate(R.layout.dialog_shareapi,
						null);

		// Get fields
		txtEmail = (EditText) mainLayout.findViewById(R.id.shareapi_email);

		// Get button, and assign listener
		btnSend = (Button) mainLayout.findViewById(R.id.shareapi_button_send);
		// The listener sits on a button inside the custom view rather than a builder button, so
		// the dialog is not closed automatically and stays open after a validation error.
		btnSend.setOnClickListener(new SendButtonListener());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Create dialog
		builder.setTitle(R.string.shareapi_title);
		builder.setView(mainLayout);

		return builder.create();
	}

	// Setter for API key
	public void setApiKey(final String apiKey) {
		this.apiKey = apiKey;
	}

	// Send button listener
	class SendButtonListener implements OnClickListener {

		@Override
		public void onClick(View view) {

			// Check email for empty or invalid format
			String email = ShareApiDialog.this.txtEmail
					.getText()
					.toString()
					.trim();
			// Because of the trim, whitespace-only input such as "   " becomes "" and gets the
			// empty-address error rather than the invalid-format one.
			if (email.equals(""))
				ShareApiDialog.this.txtEmail
						.setError(ShareApiDialog.this
								.getString(R.string.common_error_email_empty));
			else if (!FormatUtils.isValidEmail(email))
				ShareApiDialog.this.txtEmail
						.setError(ShareApiDialog.this
								.getString(R.string.common_error_email_invalid));
			else {
				// Create email intent
				Intent soIntent = new Intent(Intent.ACTION_SEND);
				// This MIME type limits the handlers offered to those that accept email messages.
				soIntent.setType("message/rfc822");

				// Set mail addresses
				soIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				// A fixed support address is copied on every message, next to the address the user
				// typed.
				soIntent.putExtra(Intent.EXTRA_CC,
						new String[] { "support@merchant.example" });
				soIntent.putExtra(Intent.EXTRA_SUBJECT,
						ShareApiDialog.this
						.getString(R.string.shareapi_api_title));
				// The body is the label string, one space, then the key.
				soIntent.putExtra(Intent.EXTRA_TEXT,
						ShareApiDialog.this
								.getString(R.string.shareapi_api_key)
								+ " " + ShareApiDialog.this.apiKey);

				// Without this catch, a device with no app for the intent would throw instead of
				// showing the toast.
				try {
					// Launch intent
					startActivity(soIntent);
				} catch (ActivityNotFoundException ex) {
					// No email application
					Toast.makeText(ShareApiDialog.this.getActivity(),
							getString(R.string.common_noemail_client),
							Toast.LENGTH_SHORT).show();
				}

				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) ShareApiDialog.this
						.getActivity()
						.getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden before the dismiss, while the field still has a
				// window token.
				imm.hideSoftInputFromWindow(
						ShareApiDialog.this.txtEmail.getWindowToken(), 0);

				// Dismiss dialog
				ShareApiDialog.this.dismiss();
			}
		}
	}
}
