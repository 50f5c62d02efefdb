/*
 * Shows a service's summary: name, group, picture, a details line of price, duration and location,
 * a staff count and an online toggle, plus tappable option rows that ask the listener to switch to
 * other views. init looks up every view, hides the staff row for Professional accounts and hides
 * the toggle for non-admins. onRestoreState or setService then supply the service, and
 * updateViewFromService fills every field from it. The option rows and badge report back through
 * viewListener, and the toggle goes through the service provider. destroy drops the references, so
 * image callbacks arriving afterwards skip their update.
 */
package com.eldano.merchant.services;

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
import android.widget.ToggleButton;

import com.eldano.dal.ServiceProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.merchant.ServiceFragment;
import com.eldano.model.AccountStatus;
import com.eldano.model.AccountType;
import com.eldano.model.LocationType;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;

public class ViewSummary extends ServiceView {

	private static String TAG = "ViewSummary";

	private EldanoApp eldanoApp;
	private Profile currentProfile;
	private Service currentService;
	private ServiceProvider serviceProvider;
	private Picasso picasso;

	private ImageView serviceBadge;
	private ProgressBar serviceBadgeProgress;
	private ImageView serviceCamera;
	private TextView txtName;
	private TextView txtGroup;

	private LinearLayout optionsLayout;

	private RelativeLayout detailsLayout;
	private TextView detailsTitle;
	private TextView detailsDescription;

	private RelativeLayout staffLayout;
	private TextView staffTitle;
	private TextView staffDescription;

	private RelativeLayout rulesLayout;
	private TextView rulesTitle;
	private TextView rulesDescription;

	private TextView statusTitle;
	private TextView statusDescription;
	private ToggleButton toggleStatus;

	public ViewSummary(Context context) {
		super(context);
		this.createLayout(context);
	}

	public ViewSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.createLayout(context);
	}

	public ViewSummary(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.createLayout(context);
	}

	private void createLayout(Context context) {
		if (this.isInEditMode()) {
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean init(EldanoActivity activity) {
		this.eldanoApp = (EldanoApp) activity.getApplication();
		this.currentProfile = this.eldanoApp.getSession().getProfile();

		// Without a profile the session is closed and false is returned before any view is looked
		// up.
		if (this.currentProfile == null) {
			this.eldanoApp.closeSession(activity, true);
			return false;
		}

		this.serviceProvider = this.eldanoApp.getDataProvider().getService();
		this.picasso = Picasso.with(this.eldanoApp.getApplicationContext());

		// setLayerType exists only from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.serviceBadge = (ImageView) findViewById(R.id.service_badge_profile);
		this.serviceBadgeProgress = (ProgressBar) findViewById(R.id.service_badge_progress);
		this.serviceBadge.setOnClickListener(new BadgeHandler());

		this.serviceCamera = (ImageView) findViewById(R.id.service_icon_camera);
		this.txtName = (TextView) findViewById(R.id.service_label_name);
		this.txtGroup = (TextView) findViewById(R.id.service_label_group);
		this.optionsLayout = (LinearLayout) findViewById(R.id.service_options);

		// The three option rows share one item layout, so their title and text views are found
		// inside each row rather than from the root; each row's tag is the view state
		// OptionClickHandler sends when that row is tapped.
		this.detailsLayout = (RelativeLayout) optionsLayout
				.findViewById(R.id.service_option_details);
		this.detailsLayout.setOnClickListener(new OptionClickHandler());
		this.detailsLayout.setTag(ServiceFragment.ViewState.DetailsRo);
		this.detailsTitle = (TextView) this.detailsLayout
				.findViewById(R.id.service_main_option);
		this.detailsTitle.setText(R.string.service_option_details);
		this.detailsDescription = (TextView) this.detailsLayout
				.findViewById(R.id.service_main_info);
		this.detailsDescription.setText(R.string.common_loading);

		this.staffLayout = (RelativeLayout) optionsLayout
				.findViewById(R.id.service_option_staff);
		this.staffLayout.setOnClickListener(new OptionClickHandler());
		this.staffLayout.setTag(ServiceFragment.ViewState.Staff);
		this.staffTitle = (TextView) this.staffLayout
				.findViewById(R.id.service_main_option);
		this.staffTitle.setText(R.string.service_option_staff);
		this.staffDescription = (TextView) this.staffLayout
				.findViewById(R.id.service_main_info);
		this.staffDescription.setText(R.string.common_loading);

		this.rulesLayout = (RelativeLayout) optionsLayout
				.findViewById(R.id.service_option_appointment_rules);
		this.rulesLayout.setOnClickListener(new OptionClickHandler());
		this.rulesLayout.setTag(ServiceFragment.ViewState.AppointmentRules);
		this.rulesTitle = (TextView) this.rulesLayout
				.findViewById(R.id.service_main_option);
		this.rulesTitle.setText(R.string.service_option_details_appointment_rules);
		this.rulesDescription = (TextView) this.rulesLayout
				.findViewById(R.id.service_main_info);
		this.rulesDescription
				.setText(R.string.service_option_details_appointment_rules_desc);

		// Professional accounts get no staff row at all.
		if (this.currentProfile.merchantAccountType == AccountType.Professional) {
			this.staffLayout.setVisibility(View.GONE);
		}

		this.statusTitle = (TextView) findViewById(R.id.service_option_status_main);
		this.statusTitle.setText(R.string.service_option_status);
		this.statusDescription = (TextView) findViewById(R.id.service_option_status_info);
		// Shows offline until updateViewFromService reads the real status.
		this.statusDescription.setText(R.string.service_option_status_offline);
		this.toggleStatus = (ToggleButton) findViewById(R.id.service_option_status_toggle);
		this.toggleStatus.setOnClickListener(new StatusToggleClickListener());

		// Only admins can change the status, so other users don't see the toggle.
		if (!this.currentProfile.isAdmin()) {
			this.toggleStatus.setVisibility(View.GONE);
		}

		return true;
	}

	@Override
	public void onRestoreState(Bundle b) {
		if (b != null) {
			// The restored service replaces the held one outright, unlike setService, which
			// merges.
			this.currentService = b.getParcelable("service");
			this.updateViewFromService();
		}
	}

	@SuppressLint("NewApi")
	private void updateViewFromService() {
		if (this.currentService == null) {
			Log.e(TAG,
					"updateViewFromService: The view can't be updated with a null service.");
			return;
		}

		// Admin rights are read from the session's profile at each update rather than from the
		// profile cached in init.
		final Profile p = this.eldanoApp.getSession().getProfile();

		this.txtName.setText(this.currentService.name);
		this.txtGroup.setText(this.currentService.groupName);

		// Any pending load into the badge is cancelled first, so a slow earlier image can't
		// overwrite the current one.
		this.picasso.cancelRequest(this.serviceBadge);

		if (this.currentService.hasPicture()) {
			this.serviceBadgeProgress.setVisibility(View.VISIBLE);
			// The bar is captured in a final local because destroy may null the field before the
			// callback runs; the picasso check is what skips the update after destroy.
			final ProgressBar progressCtrl = this.serviceBadgeProgress;

			this.picasso.load(this.currentService.imageRemoteUrl).into(
					this.serviceBadge, new Callback() {

						@Override
						public void onError() {
							if (picasso != null) {
								progressCtrl.setVisibility(View.GONE);
							}
						}

						@Override
						public void onSuccess() {
							if (picasso != null) {
								progressCtrl.setVisibility(View.GONE);
							}
						}
					});
		} else {
			// Without a picture, the badge shows the bundled placeholder and no progress bar.
			this.serviceBadge.setImageResource(R.drawable.pictures_service);
			this.serviceBadgeProgress.setVisibility(View.GONE);
		}

		if (p.isAdmin()) {
			this.serviceCamera.setVisibility(View.VISIBLE);
		} else {
			this.serviceCamera.setVisibility(View.GONE);
		}

		String price;

		// A price of 0 shows the free label; any other price goes through the shared currency
		// format.
		if (this.currentService.price == 0) {
			price = this.getResources().getString(
					R.string.common_price_free);
		} else {
			NumberFormat priceFormat = FormatUtils.getCurrencyFormat();
			price = priceFormat.format(this.currentService.price);
		}

		String duration = FormatUtils.makeDurationReadable(this.getContext(),
				this.currentService.duration);

		// Parts are joined with " | ", and the at-home label is appended only for Home services,
		// giving three parts instead of two.
		String description = price + " | " + duration;

		if (this.currentService.location.equals(LocationType.Home)) {
			description += " | "
					+ this.getResources().getString(
							R.string.service_option_at_home);
		}

		this.detailsDescription.setText(description);

		// Unloaded staff shows the none text. A count of exactly 1 uses the singular text, and
		// every other count, 0 included, fills the plural text's format argument, so 3 staff
		// yields that text with 3.
		if (!this.currentService.hasLoadedStaff()) {
			this.staffDescription
					.setText(R.string.service_option_staff_desc_none);
		} else {
			int staffCount = this.currentService.getStaff().size();

			if (staffCount == 1) {
				this.staffDescription
						.setText(R.string.service_option_staff_desc_one);
			} else {
				String serviceDesc = this.eldanoApp
						.getString(R.string.service_option_staff_desc_many);
				serviceDesc = String.format(serviceDesc, staffCount);

				this.staffDescription.setText(serviceDesc);
			}
		}

		// Only Online reads as on; every other status shows offline with the toggle unchecked.
		switch (this.currentService.status) {
		case Online:
			this.statusDescription
					.setText(R.string.service_option_status_online);
			this.toggleStatus.setChecked(true);
			break;
		default:
			this.statusDescription
					.setText(R.string.service_option_status_offline);
			this.toggleStatus.setChecked(false);
			break;
		}

		// Re-enables the toggle that the click handler disabled, so it stays off until the next
		// update arrives.
		this.toggleStatus.setEnabled(true);
	}

	@Override
	public void setService(Service s) {
		// The first service is held as given, and later ones are merged into that held instance
		// rather than replacing it; a null first service only logs in updateViewFromService.
		if (this.currentService == null) {
			this.currentService = s;
		} else {
			this.currentService.merge(s);
		}

		this.updateViewFromService();
	}

	/**
	 * Refreshes just the staff row from the given service, using the same rules as
	 * updateViewFromService, without touching the held service.
	 */
	public void setServiceStaffList(Service s) {
		if (!s.hasLoadedStaff()) {
			this.staffDescription
					.setText(R.string.service_option_staff_desc_none);
		} else {
			int staffCount = s.getStaff().size();

			if (staffCount == 1) {
				this.staffDescription
						.setText(R.string.service_option_staff_desc_one);
			} else {
				String serviceDesc = this.eldanoApp
						.getString(R.string.service_option_staff_desc_many);
				serviceDesc = String.format(serviceDesc, staffCount);

				this.staffDescription.setText(serviceDesc);
			}
		}
	}

	public void destroy() {
		this.eldanoApp = null;
		this.currentService = null;
		this.currentProfile = null;
		this.serviceProvider = null;
		this.picasso = null;
		this.serviceBadge = null;
		this.serviceBadgeProgress = null;
		this.serviceCamera = null;
		this.txtName = null;
		this.txtGroup = null;
		this.optionsLayout = null;
		this.detailsLayout = null;
		this.detailsTitle = null;
		this.detailsDescription = null;
		this.staffLayout = null;
		this.staffTitle = null;
		this.staffDescription = null;
		this.statusTitle = null;
		this.statusDescription = null;
		this.toggleStatus = null;
	}

	class StatusToggleClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Disabled until the next updateViewFromService so repeated taps can't send more
			// requests meanwhile; the request asks for the opposite of the held status, treating
			// anything not Online as off.
			ViewSummary.this.toggleStatus.setEnabled(false);

			if (ViewSummary.this.currentService.status == AccountStatus.Online) {
				ViewSummary.this.serviceProvider.updateStatus(
						ViewSummary.this.currentService, AccountStatus.Offline);
			} else {
				ViewSummary.this.serviceProvider.updateStatus(
						ViewSummary.this.currentService, AccountStatus.Online);
			}
		}
	}

	class OptionClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag set in init names the view state to switch to; nothing is sent when no
			// listener is attached.
			ServiceFragment.ViewState s = (ServiceFragment.ViewState) v
					.getTag();

			if (ViewSummary.this.viewListener != null) {
				ViewSummary.this.viewListener.onViewStateChanged(s);
			}
		}
	}

	class BadgeHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Non-admins are only logged; admins ask the listener for the camera.
			if (!ViewSummary.this.currentProfile.isAdmin()) {
				Log.i(TAG,
						"BadgeHandler:onClick: The user doesn't have the rights to modify the image.");
				return;
			}

			if (ViewSummary.this.viewListener != null) {
				ViewSummary.this.viewListener.onCameraRequested();
			}
		}
	}
}
