/*
 * Builds the account dialog for the signed-in staff member: a profile row with a picture, name and
 * position, plus account-details and sign-out entries. The staff record is looked up from the
 * session profile's staffId, and every shown value falls back to defaults when that lookup returns
 * null. Each of the three clickable views stores its OptionType as its view tag and shares a
 * single OptionTypeListener. That listener reads the tag and forwards it to whatever
 * DialogListener setDialogListener last stored. The listener field is read at click time, so it
 * may be set before or after the dialog is created.
 */
package com.eldano.merchant.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldano.dal.StaffProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.Staff;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class UserOptionDialog extends DialogFragment {

	private StaffProvider staffProvider;
	private LinearLayout mainLayout;
	private OptionTypeListener optionListener;
	
	private Session session;
	
	final int REQUEST_SIGNOUT = 0;
	
	private LinearLayout profileLayout;
	private ImageView imageProfile;
	private ProgressBar progressProfile;
	private TextView txtProfileName;
	private TextView txtProfilePosition;
	private TextView txtAccountDetails;
	private TextView txtSignOut;
	
	private Picasso picasso;
	private DialogListener dialogListener;
	
	
	public enum OptionType {
		Profile,
		AccountDetails,
		SignOut
	}
	
	
	/**
	 * An optional interface that listeners
	 * can implement to get callbacks when an option has been selected by the user.
	 */
	public interface DialogListener {
		void onOptionSelected(OptionType optionType);
	}
	
	
	
	
	
	@SuppressLint({"NewApi", "InflateParams"})
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EldanoApp appLocal = (EldanoApp) getActivity().getApplication();
		staffProvider = appLocal.getDataProvider().getStaff();
		picasso = Picasso.with(appLocal.getApplicationContext());
		session = appLocal.getSession();
		
		// May be null when no staff matches the session profile's staffId; both the picture branch
		// and the text branch below handle that case.
		Staff s = staffProvider.getStaffById(session.getProfile().staffId);
		
		mainLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.user_option_dialog, null);
		optionListener = new OptionTypeListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		
		profileLayout = (LinearLayout) mainLayout.findViewById(R.id.account_current);
		imageProfile = (ImageView)profileLayout.findViewById(R.id.account_profile_image);
		progressProfile = (ProgressBar)profileLayout.findViewById(R.id.account_profile_progress);
		txtProfileName = (TextView) profileLayout.findViewById(R.id.account_profile_name);
		txtProfilePosition = (TextView) profileLayout.findViewById(R.id.account_profile_position);
		
		// Cancels any earlier Picasso request aimed at this ImageView, so an older load cannot
		// finish later and overwrite the picture chosen here.
		picasso.cancelRequest(imageProfile);
		if ( s!=null && s.hasPicture() ) {
			// The spinner stays visible until Picasso reports success or failure; either callback
			// hides it, so a failed download does not leave it spinning.
			progressProfile.setVisibility(ProgressBar.VISIBLE);
			final ProgressBar progressCtrl = progressProfile;
			
			picasso.
			load(s.imageRemoteUrl).
			into(imageProfile, new Callback() {
				@Override
				public void onSuccess() {
					if(picasso!=null) {
						progressCtrl.setVisibility(ProgressBar.GONE);
					}
				}
				@Override
				public void onError() {
					if(picasso!=null) {
						progressCtrl.setVisibility(ProgressBar.GONE);
					}
				}
			});
		} else {
			// No staff record, or a record without a picture, shows the bundled placeholder image
			// and hides the spinner at once.
			imageProfile.setImageResource(R.drawable.pictures_personnel_solo);
			progressProfile.setVisibility(ProgressBar.GONE);
		}

		

		if (s!=null) {
			// Joins the first name, a space and the last name, for example "Ana" and "Lee" give
			// "Ana Lee". A null part is written as the text "null".
			txtProfileName.setText(new StringBuilder(String.valueOf(s.firstName)).append(" ").append(s.lastName).toString());
			txtProfilePosition.setText(s.position);
		} else {
			txtProfileName.setText(R.string.account_unknown_user);
			txtProfilePosition.setText("");
		}
		
		// The tag is the only thing OptionTypeListener uses to tell the rows apart, so each
		// clickable view must carry its own OptionType.
		profileLayout.setTag(OptionType.Profile);
		profileLayout.setOnClickListener(optionListener);
		
		
		txtAccountDetails = (TextView) mainLayout.findViewById(R.id.account_details);
		txtAccountDetails.setTag(OptionType.AccountDetails);
		txtAccountDetails.setOnClickListener(optionListener);

		txtSignOut = (TextView) mainLayout.findViewById(R.id.account_signout);
		txtSignOut.setTag(OptionType.SignOut);
		txtSignOut.setOnClickListener(optionListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(mainLayout);
		return builder.create();
	}

	
	
	
	/**
	 * Optional listener; while it is null, clicks on the options reach OptionTypeListener but
	 * nobody is notified.
	 */
	public void setDialogListener(DialogListener l) {
		dialogListener = l;
	}

	
	
	
	
	/**
	 * One instance serves all three options; it casts the clicked view's tag to OptionType and
	 * passes it on unchanged.
	 */
	class OptionTypeListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Get the clicked option type
			OptionType type = (OptionType) v.getTag();
			switch (type) {
			case AccountDetails:
				break;
			case Profile:
				break;
			case SignOut:
				break;
			default:
				break;
			}
			
			// Notify the listener with the selected option type
			if (dialogListener != null)
				dialogListener.onOptionSelected(type);
		}
	}




}
