/*
 * Top-level summary for one client, showing the name, the mobile number, a picture badge loaded
 * through Picasso, and two option rows that lead to the details and history views. init binds
 * everything only when a session profile exists, tags each option row with the
 * ClientFragment.ViewState it leads to, and must run before setClient or onRestoreState. Option
 * and badge clicks are forwarded to the inherited viewListener, which performs the view change or
 * the camera flow. setClient merges later client data into the client already shown, then redraws.
 */
package com.eldano.merchant.clients;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.ClientFragment;
import com.eldano.merchant.R;
import com.eldano.model.Client;
import com.eldano.model.Profile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ViewSummary extends ClientView {

	private static String TAG = "ViewSummary";

	/**
	 * Kept after init for session lookups and string resources.
	 */
	private EldanoApp eldanoApp;

	private Client currentClient;
	/**
	 * Captured at init for the badge click's admin check, whereas updateViewFromClient rereads the
	 * profile from the session.
	 */
	private Profile currentProfile;

	private ImageView clientBadge;
	private ProgressBar clientBadgeProgress;
	private ImageView clientCamera;

	private TextView txtName;
	private TextView txtMobile;

	private LinearLayout optionsLayout;
	private RelativeLayout detailsLayout;
	private TextView detailsTitle;
	private TextView detailsDescription;
	private RelativeLayout historyLayout;
	private TextView historyTitle;
	private TextView historyDescription;

	private Picasso picasso;

	public ViewSummary(Context context) {
		super(context);
		createLayout(context);
	}

	public ViewSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout(context);
	}

	public ViewSummary(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		createLayout(context);
	}

	private void createLayout(Context context) {
		if (isInEditMode()) {
		}
	}

	/**
	 * Returns false and closes the session when there is no profile. Otherwise it binds the views,
	 * uses a software layer on API 11 and later, and returns true.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean init(EldanoActivity bzActivity) {

		eldanoApp = (EldanoApp) bzActivity.getApplication();
		currentProfile = eldanoApp.getSession().getProfile();
		boolean isViewReady = false;

		if (currentProfile == null) {
			eldanoApp.closeSession(bzActivity, true);
		} else {
			picasso = Picasso.with(eldanoApp.getApplicationContext());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			clientBadge = (ImageView) findViewById(R.id.client_badge_profile);
			clientBadge.setOnClickListener(new BadgeHandler());
			clientBadgeProgress = (ProgressBar) findViewById(R.id.client_badge_progress);
			clientCamera = (ImageView) findViewById(R.id.client_icon_camera);

			txtName = (TextView) findViewById(R.id.client_label_name);
			txtMobile = (TextView) findViewById(R.id.client_label_phone);

			optionsLayout = (LinearLayout) findViewById(R.id.client_options);
			// Both option rows share child ids, so each title and description is looked up inside
			// its own row.
			detailsLayout = (RelativeLayout) optionsLayout
					.findViewById(R.id.client_option_details);
			detailsLayout.setOnClickListener(new OptionClickHandler());
			// The tag records the target state, which OptionClickHandler reads back when the row
			// is clicked.
			detailsLayout.setTag(ClientFragment.ViewState.DetailsRo);
			detailsTitle = (TextView) detailsLayout
					.findViewById(R.id.client_main_option);
			detailsTitle.setText(R.string.client_option_details);
			detailsDescription = (TextView) detailsLayout
					.findViewById(R.id.client_main_info);
			// Both descriptions show loading text until a client arrives. The history text is
			// later set by setClientAppointmentList.
			detailsDescription.setText(R.string.common_loading);

			historyLayout = (RelativeLayout) optionsLayout
					.findViewById(R.id.client_option_history);
			historyLayout.setOnClickListener(new OptionClickHandler());
			historyLayout.setTag(ClientFragment.ViewState.History);
			historyTitle = (TextView) historyLayout
					.findViewById(R.id.client_main_option);
			historyTitle.setText(R.string.client_option_history);
			historyDescription = (TextView) historyLayout
					.findViewById(R.id.client_main_info);
			historyDescription.setText(R.string.common_loading);

			isViewReady = true;
		}

		return isViewReady;
	}

	@Override
	public void onRestoreState(Bundle bundle) {
		if (bundle != null) {
			currentClient = (Client) bundle.getParcelable("client");
			updateViewFromClient();
		}
	}

	@SuppressLint("NewApi")
	private void updateViewFromClient() {

		if (currentClient == null) {
			Log.e(TAG,
					"updateViewFromClient: The view can't be updated with a null client.");
		} else {

			Profile profile = eldanoApp.getSession().getProfile();

			txtName.setText(currentClient.firstName + " " + currentClient.lastName);
			txtMobile.setText(currentClient.mobile);

			// Load the picture in the badge
			picasso.cancelRequest(clientBadge);
			if (currentClient.hasPicture()) {
				clientBadgeProgress.setVisibility(View.VISIBLE);
				// Captured in a final local so the callback hides this exact bar. The picasso null
				// checks skip hiding it once destroy has run.
				final ProgressBar progressCtrl = clientBadgeProgress;
				picasso.load(currentClient.imageRemoteUrl).into(clientBadge,
						new Callback() {

							@Override
							public void onError() {
								if (!(picasso == null)) {
									progressCtrl.setVisibility(View.GONE);
								}
							}

							@Override
							public void onSuccess() {
								if (!(picasso == null)) {
									progressCtrl.setVisibility(View.GONE);
								}
							}
						});
			} else {
				clientBadge.setImageResource(R.drawable.pictures_personnel_solo);
				clientBadgeProgress.setVisibility(View.GONE);
			}

			// The camera icon appears only for admins, matching the check in BadgeHandler.
			if (profile.isAdmin()) {
				clientCamera.setVisibility(View.VISIBLE);
			} else {
				clientCamera.setVisibility(View.GONE);
			}

			// The details row shows "mobile | email", or the email alone when there is no mobile
			// number.
			if (currentClient.mobile.equals("")) {
				detailsDescription.setText(currentClient.email);
			} else {
				String theText = currentClient.mobile + " | " + currentClient.email;
				detailsDescription.setText(theText);
			}

			setClientAppointmentList(currentClient);
		}
	}

	/**
	 * The first call stores the client. Later calls merge the new data into the object already
	 * held, so that object may not be the one passed in.
	 */
	@Override
	public void setClient(Client client) {
		if (currentClient == null) {
			currentClient = client;
		} else {
			currentClient.merge(client);
		}

		updateViewFromClient();
	}

	/**
	 * Public so the history line can be refreshed on its own. Unloaded appointments show "none"
	 * and exactly one shows the singular text. Any other count, zero included, is formatted into
	 * the plural template; for example, 4 fills its placeholder with 4.
	 */
	public void setClientAppointmentList(Client client) {

		// If the appointments aren't loaded, there is no history
		if (!client.hasLoadedAppointments()) {
			historyDescription.setText(R.string.client_option_history_desc_none);
		} else {
			int totalAppointments = client.getAppointments().size();
			if (totalAppointments == 1) {
				historyDescription.setText(R.string.client_option_history_desc_one);
			} else {
				String theText = eldanoApp
						.getString(R.string.client_option_history_desc_many);
				theText = String.format(theText, totalAppointments);
				historyDescription.setText(theText);
			}
		}
	}

	/**
	 * Clearing picasso here also tells pending image callbacks to leave the progress bar alone.
	 */
	public void destroy() {
		eldanoApp = null;
		picasso = null;
		currentClient = null;
		currentProfile = null;
		clientBadge = null;
		clientCamera = null;
		txtName = null;
		txtMobile = null;
		optionsLayout = null;
		detailsLayout = null;
		detailsTitle = null;
		detailsDescription = null;
		historyLayout = null;
		historyTitle = null;
		historyDescription = null;
	}

	/**
	 * Only admins trigger onCameraRequested; for other users the click is only logged.
	 */
	class BadgeHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (!currentProfile.isAdmin()) {
				Log.i(TAG,
						"BadgeHandler:onClick: The user doesn't have the rights to modify the image.");
			} else {
				if (viewListener != null) {
					viewListener.onCameraRequested();
				}
			}
		}
	}

	/**
	 * Reads the target state from the clicked row's tag. Every state other than History is
	 * forwarded; History is forwarded only when the appointments are loaded. Nothing happens when
	 * no listener is set.
	 */
	class OptionClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ClientFragment.ViewState nextState = (ClientFragment.ViewState) v.getTag();

			// Check that we can change the state to other node of the view
			boolean isAmongTheMainStates = nextState != ClientFragment.ViewState.History ? true
					: currentClient.hasLoadedAppointments();

			// If we transit to other state
			if (isAmongTheMainStates) {
				if (viewListener != null) {
					viewListener.onViewStateChanged(nextState);
				}
			}
		}
	}
}
