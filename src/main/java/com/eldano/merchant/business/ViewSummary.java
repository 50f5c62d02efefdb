/*
 * Shows a merchant's business summary: a header with cover and badge pictures loaded through
 * Picasso, the business name, option rows for details, schedule and appointment rules, and an
 * online/offline status toggle. init must run first. It caches the application, the session
 * profile, the merchant provider and Picasso, and binds every child view and click handler. If
 * there is no profile it closes the session and returns false, leaving those fields null. After
 * init, setBusiness or onRestoreState fill the views through updateViewFromBusiness, and
 * setMerchantSchedule writes the working-day count. Clicks are forwarded to the inherited
 * viewListener, and the status toggle sends status changes through the merchant provider.
 */
package com.eldano.merchant.business;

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
import android.widget.Toast;

import com.eldano.dal.MerchantProvider;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.BusinessFragment;
import com.eldano.merchant.R;
import com.eldano.merchant.camera.CameraFragment;
import com.eldano.model.AccountStatus;
import com.eldano.model.Business;
import com.eldano.model.Profile;
import com.eldano.model.WorkHour;
import com.eldano.model.WorkHourGroup;
import com.eldano.utils.FormatUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the summary of the business visible.
 */
public class ViewSummary extends BusinessView {

    /**
     * Log tag shared by every Log call in this class and its inner handlers.
     */
    private static String TAG = "ViewSummary";

    /**
     * This field and the three after it are filled by init and cleared by destroy; every update
     * method dereferences them, so they are only usable between those two calls.
     */
    private EldanoApp eldanoApp;
    /**
     * Its admin flag decides camera overlay and toggle visibility, and its merchantAccountType
     * picks which readiness checks guard going online.
     */
    private Profile currentProfile;
    /**
     * Set by setBusiness or restored from the saved bundle; while it is null,
     * updateViewFromBusiness only logs and status clicks send nothing.
     */
    private Business currentBusiness;
    private MerchantProvider merchantProvider;
    /**
     * Besides loading images, a non-null value tells pending image callbacks that destroy has not
     * run yet.
     */
    private Picasso picasso;
    // Header
    private ImageView businessCover;
    private ImageView businessBadge;
    private ProgressBar businessCoverProgress;
    private ProgressBar businessBadgeProgress;
    private ImageView businessCoverCamera;
    private ImageView businessBadgeCamera;
    private TextView txtName;
    private TextView txtDescription;
    // Options
    private LinearLayout optionsLayout;
    private RelativeLayout detailsLayout;
    private TextView detailsTitle;
    private TextView detailsDescription;
    private RelativeLayout scheduleLayout;
    private TextView schedulesTitle;
    private TextView schedulesDescription;
    private RelativeLayout rulesLayout;
    private TextView rulesTitle;
    private TextView rulesDescription;
    private TextView statusTitle;
    private TextView statusDescription;
    /**
     * Its checked state mirrors whether the business is Online; it is disabled while a status
     * update is pending and re-enabled by updateViewFromBusiness.
     */
    private ToggleButton toggleStatus;

    /**
     * Initializes a new instance used in the code.
     *
     * @param context The UI context.
     */
    public ViewSummary(Context context) {
        super(context);
        // Child views are not looked up here; that happens in init, once the layout content
        // exists.
        createLayout(context);
    }

    /**
     * Initializes a new instance used in an XML layout.
     *
     * @param context The UI context.
     * @param attrs   The attributes.
     */
    public ViewSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }

    /**
     * Initializes a new instance used in an XML layout.
     *
     * @param context      The UI context.
     * @param attrs        The attributes.
     * @param defStyleAttr The default style.
     */
    public ViewSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createLayout(context);
    }

    /**
     * Creates the layout for newly created instances.
     *
     * @param context The UI context.
     */
    private void createLayout(Context context) {
        if (this.isInEditMode() == true) {
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    public boolean init(EldanoActivity activity) {
        // Stays false when there is no profile, so the caller can tell that nothing was bound.
        boolean result = false;

        // Assumes the activity's application object is a EldanoApp.
        this.eldanoApp = (EldanoApp) activity.getApplication();
        // A null profile means the session holds no user data; the session is closed and every
        // binding step below is skipped.
        this.currentProfile = eldanoApp.getSession().getProfile();

        if (this.currentProfile == null) {
            this.eldanoApp.closeSession(activity, true);
        } else {
            this.merchantProvider = eldanoApp.getDataProvider().getMerchant();
            // Picasso.with returns the shared default instance, built from the application context
            // so it does not hold this view's context.
            this.picasso = Picasso.with(this.eldanoApp.getApplicationContext());

            // Renders the view with a software layer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // setLayerType exists only from Honeycomb on, hence the version guard and the
                // NewApi lint suppression on the method.
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // *********************************************************************************************
            // Header
            // *********************************************************************************************
            // Covers and Badges
            this.businessCover = (ImageView) this.findViewById(R.id.business_cover_image);
            // CoverHandler checks the admin flag again at click time, so a non-admin click only
            // logs.
            this.businessCover.setOnClickListener(new CoverHandler());
            this.businessBadge = (ImageView) this.findViewById(R.id.business_badge_image);
            this.businessBadge.setOnClickListener(new BadgeHandler());

            // Progress indicator the cover and badge
            this.businessCoverProgress = (ProgressBar) this.findViewById(R.id.business_cover_progress);
            this.businessBadgeProgress = (ProgressBar) this.findViewById(R.id.business_badge_progress);

            // Camera overlays for the cover and badge.
            this.businessCoverCamera = (ImageView) this.findViewById(R.id.business_cover_camera);
            this.businessBadgeCamera = (ImageView) this.findViewById(R.id.business_badge_camera);

            // Name
            this.txtName = (TextView) this.findViewById(R.id.business_label_name);

            // *********************************************************************************************
            // View options
            // *********************************************************************************************
            this.optionsLayout = (LinearLayout) this.findViewById(R.id.business_options);

            // Details & Popup
            this.detailsLayout = (RelativeLayout) this.optionsLayout.findViewById(R.id.business_option_details);
            this.detailsLayout.setOnClickListener(new OptionClickHandler());
            // The tag carries the view state that OptionClickHandler forwards, which lets one
            // handler class serve every row.
            this.detailsLayout.setTag(BusinessFragment.ViewState.DetailsRo);
            this.detailsTitle = (TextView) this.detailsLayout.findViewById(R.id.business_main_option);
            this.detailsTitle.setText(R.string.business_option_details_profile);
            this.detailsDescription = (TextView) this.detailsLayout.findViewById(R.id.business_main_info);
            // Placeholder until updateViewFromBusiness writes the contact line.
            this.detailsDescription.setText(R.string.common_loading);

            // Schedule
            this.scheduleLayout = (RelativeLayout) this.optionsLayout.findViewById(R.id.business_option_schedule);
            this.scheduleLayout.setOnClickListener(new OptionClickHandler());
            this.scheduleLayout.setTag(BusinessFragment.ViewState.Schedules);
            this.schedulesTitle = (TextView) this.scheduleLayout.findViewById(R.id.business_main_option);
            this.schedulesTitle.setText(R.string.business_option_details_schedule);
            this.schedulesDescription = (TextView) this.scheduleLayout.findViewById(R.id.business_main_info);
            // Placeholder until setMerchantSchedule writes the working-day count.
            this.schedulesDescription.setText(R.string.common_loading);

            // Appointment rules
            this.rulesLayout = (RelativeLayout) this.optionsLayout.findViewById(R.id.business_option_appointment_rules);
            this.rulesLayout.setOnClickListener(new OptionClickHandler());
            this.rulesLayout.setTag(BusinessFragment.ViewState.AppointmentRules);
            this.rulesTitle = (TextView) this.rulesLayout.findViewById(R.id.business_main_option);
            this.rulesTitle.setText(R.string.business_option_details_appointment_rules);
            this.rulesDescription = (TextView) this.rulesLayout.findViewById(R.id.business_main_info);
            // Unlike the other rows, this description is fixed text and nothing later replaces it.
            this.rulesDescription.setText(R.string.business_option_details_appointment_rules_desc);

            // Status
            this.statusTitle = (TextView) this.findViewById(R.id.business_option_status_main);
            this.statusTitle.setText(R.string.business_option_status);
            this.statusDescription = (TextView) this.findViewById(R.id.business_option_status_info);
            // Shows offline until a business is set and its status is known.
            this.statusDescription.setText(R.string.business_option_status_offline);
            this.toggleStatus = (ToggleButton) this.findViewById(R.id.business_option_status_toggle);
            // A click listener is used rather than a checked-change listener, so the programmatic
            // setChecked calls in updateViewFromBusiness and in the readiness failure path never
            // send a status update.
            this.toggleStatus.setOnClickListener(new StatusToggleEventHandler());

            // The status toggle is hidden if the user is not an admin
            if (this.currentProfile.isAdmin() == false) {
                // Hiding the toggle covers the status action only; the picture handlers keep their
                // own admin check.
                this.toggleStatus.setVisibility(GONE);
            }

            result = true;
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRestoreState(final Bundle state) {
        // Bundle.getParcelable returns null when the businessState key is absent, and that null is
        // logged by updateViewFromBusiness; a null bundle leaves the current business untouched.
        if (state != null) {
            this.currentBusiness = state.getParcelable("businessState");
            this.updateViewFromBusiness();
        }
    }

    /**
     * Updates the view to reflect the business model.
     */
    @SuppressLint("NewApi")
    private void updateViewFromBusiness() {
        // Needs a successful init, because every branch below dereferences picasso and the bound
        // views.
        if (this.currentBusiness == null) {
            Log.e(TAG, "updateViewFromBusiness: The view can't be updated with a null business.");
        } else {
            // **********************************************************************
            // Header
            // **********************************************************************
            this.txtName.setText(this.currentBusiness.name);
            // Cover
            this.picasso.cancelRequest(this.businessCover);

            if (this.currentBusiness.hasCoverPicture()) {
                this.businessCoverProgress.setVisibility(VISIBLE);
                // A local final copy is captured because destroy nulls the progress field, while
                // the callback still needs the bar it started.
                final ProgressBar progressCtrl = this.businessCoverProgress;
                this.picasso
                        .load(this.currentBusiness.pageConfig.imageCoverUrl)
                        .into(this.businessCover, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Hides the progress only if the view was not destroyed in the meantime.
                                if (picasso != null) {
                                    progressCtrl.setVisibility(GONE);
                                }
                            }

                            @Override
                            public void onError() {
                                if (picasso != null) {
                                    progressCtrl.setVisibility(GONE);
                                }
                            }
                        });
            } else {
                // Without a cover URL, any image left from a previous business is cleared and the
                // spinner is hidden.
                this.businessCover.setImageBitmap(null);
                this.businessCoverProgress.setVisibility(GONE);
            }

            // The camera overlay is shown only to admins, matching the check in CoverHandler.
            if (this.currentProfile.isAdmin() == true) {
                this.businessCoverCamera.setVisibility(VISIBLE);
            } else {
                this.businessCoverCamera.setVisibility(GONE);
            }
            // Badge
            this.picasso.cancelRequest(this.businessBadge);

            if (this.currentBusiness.hasPicture()) {
                this.businessBadgeProgress.setVisibility(VISIBLE);
                final ProgressBar progressCtrl = this.businessBadgeProgress;
                this.picasso
                        .load(this.currentBusiness.imageRemoteUrl)
                        .into(this.businessBadge, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Hides the progress only if the view was not destroyed in the meantime.
                                if (picasso != null) {
                                    progressCtrl.setVisibility(GONE);
                                }
                            }

                            @Override
                            public void onError() {
                                if (picasso != null) {
                                    progressCtrl.setVisibility(GONE);
                                }
                            }
                        });
            } else {
                // A missing badge shows a default drawable, while a missing cover is left empty.
                this.businessBadge.setImageResource(R.drawable.pictures_business);
                this.businessBadgeProgress.setVisibility(GONE);
            }

            if (this.currentProfile.isAdmin() == true) {
                this.businessBadgeCamera.setVisibility(VISIBLE);
            } else {
                this.businessBadgeCamera.setVisibility(GONE);
            }

            // **********************************************************************
            // View options
            // **********************************************************************
            this.detailsDescription.setText(this.currentBusiness.contactFirstName + " "
                    + this.currentBusiness.contactLastName + " | " + this.currentBusiness.phone);

            // * Status
            switch (this.currentBusiness.status) {
                case Online:
                    this.statusDescription.setText(R.string.business_option_status_online);
                    this.toggleStatus.setChecked(true);
                    break;
                default: // Every status except Online
                    this.statusDescription.setText(R.string.business_option_status_offline);
                    this.toggleStatus.setChecked(false);
                    break;
            }
            // Re-enables the toggle that StatusToggleEventHandler disables after sending an
            // update.
            this.toggleStatus.setEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBusiness(final Business business) {
        this.currentBusiness = business;
        this.updateViewFromBusiness();
    }

    /**
     * Assigns the business schedule information to the UI element and counts the working days.
     *
     * @param businessSchedule A schedule.
     */
    @Override
    public void setMerchantSchedule(final WorkHourGroup businessSchedule) {
        // The base class gets the schedule first, before this view derives its summary text.
        super.setMerchantSchedule(businessSchedule);

        // A null schedule leaves the description at its previous text, such as the loading
        // placeholder.
        if (businessSchedule != null) {
            int workingDayCount;
            List<Integer> weekdays = new ArrayList<Integer>();

            // Counts distinct weekdays, not work-hour entries: entries for weekdays 1, 1 and 3
            // give the list [1, 3] and a count of 2.
            for (WorkHour workHour : businessSchedule.listWorkHours) {
                if (weekdays.contains(workHour.weekday) == false) {
                    weekdays.add(workHour.weekday);
                }
            }
            workingDayCount = weekdays.size();

            if (workingDayCount == 0) {
                this.schedulesDescription.setText(R.string.business_option_details_schedule_none);
            } else if (workingDayCount == 1) {
                this.schedulesDescription.setText(R.string.business_option_details_schedule_one);
            } else {
                // The resource string holds a format placeholder for the count; a count of 5 is
                // substituted into it and shown.
                String message = this.getResources().getString(R.string.business_option_details_schedule_many);
                message = String.format(message, workingDayCount);
                this.schedulesDescription.setText(message);
            }
        }
    }

    /**
     * Releases the object resources.
     */
    public void destroy() {
        // Nulling picasso is what the image callbacks test; after destroy, init must run again
        // before any update method is called.
        this.eldanoApp = null;
        this.currentBusiness = null;
        this.currentProfile = null;
        this.merchantProvider = null;
        this.picasso = null;
        this.businessCover = null;
        this.businessBadge = null;
        this.businessCoverProgress = null;
        this.businessBadgeProgress = null;
        this.businessCoverCamera = null;
        this.businessBadgeCamera = null;
        this.txtName = null;
        this.txtDescription = null;
        this.optionsLayout = null;
        this.detailsLayout = null;
        this.detailsTitle = null;
        this.detailsDescription = null;
        this.scheduleLayout = null;
        this.schedulesTitle = null;
        this.schedulesDescription = null;
    }

    // Handles the camera for the business cover.
    class CoverHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The admin check is repeated at click time, independent of whether the overlay is
            // visible.
            if (currentProfile.isAdmin() == false) {
                Log.i(TAG, "CoverHandler:onClick: The user doesn't have the rights to modify the image.");
            } else {
                // Checks if the listener is valid on the click and invokes it
                if (viewListener != null) {
                    // COVER selects the cover picture, while BadgeHandler requests PICTURE for the
                    // badge.
                    viewListener.onCameraRequested(CameraFragment.CameraType.COVER);
                }
            }
        }
    }

    // Handles the camera for the business badge.
    class BadgeHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (currentProfile.isAdmin() == false) {
                Log.i(TAG, "BadgeHandler:onClick: The user doesn't have the rights to modify the image.");
            } else {
                // Checks if the listener is valid on the click and invokes it.
                if (viewListener != null) {
                    viewListener.onCameraRequested(CameraFragment.CameraType.PICTURE);
                }
            }
        }
    }

    /**
     * Handles the click on the business options to execute the correct view action.
     */
    class OptionClickHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag was set in init on each option row; a clicked view without such a tag would
            // forward a null state.
            BusinessFragment.ViewState state = (BusinessFragment.ViewState) view.getTag();

            // Forwards the state change event.
            if (viewListener != null) {
                viewListener.onViewStateChanged(state);
            }
        }
    }

    /**
     * Handles the clicks on the status toggle.
     */
    class StatusToggleEventHandler implements OnClickListener {
        /**
         * Verifies whether the name and address fields required to go online are filled.
         *
         * @return Boolean value indicating if all the fields are filled.
         */
        private boolean isProOnlineReady() {
            boolean result = false;

            // Fields are checked in order: name, city, country, state. Only the first empty one is
            // toasted, so each failed attempt shows a single message.
            if (currentBusiness.name.equals("")) {
                eldanoApp.toastFailure(getResources().getString(R.string.business_status_online_fail_missing_name), Toast.LENGTH_LONG);
            } else {
                if (currentBusiness.city.equals("")) {
                    eldanoApp.toastFailure(getResources().getString(R.string.business_status_online_fail_missing_city), Toast.LENGTH_LONG);
                } else {
                    if (currentBusiness.country.equals("")) {
                        eldanoApp.toastFailure(getResources().getString(R.string.business_status_online_fail_missing_country), Toast.LENGTH_LONG);
                    } else {
                        if (currentBusiness.state.equals("")) {
                            eldanoApp.toastFailure(getResources().getString(R.string.business_status_online_fail_missing_state), Toast.LENGTH_LONG);
                        } else {
                            // All checks passed
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Checks the validity of the field to make a business "online".
         *
         * @return True if all the criteria are satisfied, otherwise False.
         */
        private boolean isBusinessOnlineReady() {
            boolean result = false;
            // "Inherit" the professional criteria
            if (isProOnlineReady() == true) {
                if (currentBusiness.phone.equals("")) {
                    eldanoApp.toastFailure(getResources().getString(R.string.business_status_online_fail_missing_phone), Toast.LENGTH_LONG);
                } else {
                    // A non-empty phone must also pass FormatUtils.isValidPhone before the
                    // business may go online.
                    if (FormatUtils.isValidPhone(currentBusiness.phone) == false) {
                        eldanoApp.toastFailure(getResources().getString(R.string.common_error_phone_invalid), Toast.LENGTH_LONG);
                    } else {
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        public void onClick(View view) {
            // Without a business nothing is sent and the toggle is not locked.
            if (currentBusiness != null) {
                AccountStatus status;

                // The toggle state gives the requested status.
                if (toggleStatus.isChecked() == false) {
                    status = AccountStatus.Offline;
                } else {
                    status = AccountStatus.Online;
                    // ************************************
                    // Only allows to become online if the readiness declared by the merchant type is respected.
                    // ************************************
                    switch (currentProfile.merchantAccountType) {
                        case Business:
                            if (this.isBusinessOnlineReady() == false) {
                                // Nothing is sent to the server and the toggle goes back off. The
                                // readiness checks have already shown a toast for the first missing
                                // field.
                                toggleStatus.setChecked(false);
                                return;
                            }
                            break;
                        case Professional:
                            if (this.isProOnlineReady() == false) {
                                toggleStatus.setChecked(false);
                                return;
                            }
                            break;
                        default:
                            // Do nothing.
                            break;
                    }
                }

                // Handles the update status of the business.
                merchantProvider.updateBusinessStatus(currentBusiness, status);

                // Locks the element waiting for the server response event.
                toggleStatus.setEnabled(false);
            }
        }
    }
}
