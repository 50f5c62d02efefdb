/*
 * Provides the change-password form: one field for the current password, one for the new password
 * and one to confirm it, plus a proceed button. init must run once the child views exist; it looks
 * them up and wires the button. A click runs isValid, which checks the fields in order and marks
 * only the first one that fails. When every field passes, the old and new values go to the user
 * provider through changePassword. The fields are then cleared and the view listener is asked to
 * switch to the Summary state. destroy drops every reference, so neither init's listener nor
 * isValid may run after it.
 */
package com.eldano.merchant.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.eldano.dal.UserProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.UserFragment;
import com.eldano.model.Profile;
import com.eldano.model.UserParams;

public class ViewChangePassword extends UserView {
	
	private final static String TAG = "ViewChangePassword";
	
	/**
	 * Used only to resolve error strings in isValid; it is set by createLayout from the
	 * constructor's context.
	 */
	private Context appContext = null;
	
	private EldanoApp eldanoApp = null;
	
	private UserProvider userProvider = null;
	
	private EditText edPassword;
	private EditText edPasswordNewVerif;
	private EditText edPasswordNew;
	private Button btnProceed;
	
	public ViewChangePassword(Context context) {
		super(context);
		createLayout(context);
	}
	
	
	public ViewChangePassword(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	
	public ViewChangePassword(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout(context);
	}
	
	
	@SuppressLint("NewApi")
	private void createLayout(Context context) {
		appContext = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }
	}

	
	
	/**
	 * Returns false when the session has no profile. In that case the session is closed and no
	 * views are looked up, so the proceed button stays unwired.
	 */
	public boolean init(EldanoActivity activity) {
		boolean ret = true;
		
		eldanoApp = (EldanoApp)activity.getApplication();
		Profile currentProfile = eldanoApp.getSession().getProfile();
		
		// No profile? -> something went wrong with the 
		// activity life cycle and we need to back to the sign in!
		if (currentProfile == null) {
			ret = false;
			eldanoApp.closeSession(activity, true);
			return ret;
		}
		
		userProvider = eldanoApp.getDataProvider().getUser();
	
		edPassword = (EditText) findViewById(R.id.user_old_password);
		edPasswordNew = (EditText) findViewById(R.id.user_new_password);
		edPasswordNewVerif = (EditText) findViewById(R.id.user_new_password_verif);
		btnProceed = (Button) findViewById(R.id.change_password_proceed);
		
		
		View.OnClickListener clProceed = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The submitted values are the raw field text, while isValid judged the trimmed
				// text.
				if (isValid()) {
					UserParams up = new UserParams();
					up.old_password = edPassword.getText().toString();
					up.new_password = edPasswordNew.getText().toString();
					
					// The return value of changePassword is not read; the fields are cleared and
					// Summary is requested straight after the call returns.
					userProvider.changePassword(up);

					edPassword.setText("");
					edPasswordNew.setText("");
					edPasswordNewVerif.setText("");
					
					// Without a view listener, the form clears itself but stays on screen.
					if(viewListener!=null)
						viewListener.onViewStateChanged(UserFragment.ViewState.Summary);
				}
			}
		};
		
		btnProceed.setOnClickListener(clProceed);
		
		
		return ret;
		
	}
	
	
	
	
	/**
	 * The checks are nested, so a failure stops all later checks and only one field gets an error
	 * and focus. For example, an old password of "abc" trims to 3 characters, fails the minimum of
	 * 6, and the new-password fields are not examined. A new password with 6 or more characters
	 * passes only if the trimmed confirmation equals it exactly.
	 */
	public boolean isValid() {
		boolean valid = true;
	
		
		// Verify the old password
		String password = edPassword.getText().toString().trim();
		if (password.isEmpty()) {
			Log.d(TAG, "The password is empty..");
			edPassword.setError(appContext.getString(R.string.account_error_credentials_password_empty));
			edPassword.requestFocus();
			valid = false;
		} else if (password.length() < 6) {
			Log.d(TAG, "The passwords is too short...");
			edPassword.setError(appContext.getString(R.string.account_error_credentials_password_tooshort));
			edPassword.requestFocus();
			valid = false;
		} else {
			
			// Verify first the new password first input			
			String new_password = edPasswordNew.getText().toString().trim();
			if (new_password.isEmpty()) {
				Log.d(TAG, "The password is empty..");
				edPasswordNew.setError(appContext.getString(R.string.account_error_credentials_password_empty));
				edPasswordNew.requestFocus();
				valid = false;
			} else if (new_password.length() < 6) {
				Log.d(TAG, "The passwords is too short...");
				edPasswordNew.setError(appContext.getString(R.string.account_error_credentials_password_tooshort));
				edPasswordNew.requestFocus();
				valid = false;
			} else {
			
				// Verify the second (confirmation) password input
				String passwordNewConfirm = edPasswordNewVerif.getText().toString().trim();
				if (passwordNewConfirm.isEmpty()) {
					Log.d(TAG, "The password confirmation is empty..");
					edPasswordNewVerif.setError(appContext.getString(R.string.account_error_credentials_password_empty));
					edPasswordNewVerif.requestFocus();
					valid = false;
				} else if (!new_password.equals(passwordNewConfirm)) {
						Log.d(TAG, "The passwords don't match...");
						edPasswordNewVerif.setError(appContext.getString(R.string.account_error_credentials_password_nomatch));
						edPasswordNewVerif.requestFocus();
						valid = false;
					} 
				}
			}
		
		return valid;
	}
	
	
	
	
	/**
	 * After this call, every view and provider reference is null, so any later click or isValid
	 * call would dereference null fields.
	 */
	public void destroy() {
		appContext = null;
		eldanoApp = null;
		
		edPassword = null;
		edPasswordNewVerif = null;
		edPasswordNew = null;
		btnProceed = null;
		userProvider = null;
	}

}
