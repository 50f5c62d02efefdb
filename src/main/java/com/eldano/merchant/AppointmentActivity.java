/*
 * Runs the screen for creating, editing or reviewing one appointment, and hosts an
 * AppointmentFragment that edits a clone of currentAppointment. initializeData picks one of three
 * paths from the intent extras or the saved state: build a new appointment, edit a passed one, or
 * show AppointmentLoadingFragment while SharedData fetches one by id. In that last case
 * onAppointmentLoaded swaps the editor in. The Done item sends AppointmentParams to SharedData as
 * an insert or an update. onAppointmentOperationComplete then either finishes with RESULT_OK or
 * offers to resubmit with conflicts bypassed. The listener is registered only between onResume and
 * onPause, so results are delivered only while the activity is resumed.
 */
package com.eldano.merchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.AlertProvider;
import com.eldano.dal.AppointmentProvider;
import com.eldano.dal.SharedData;
import com.eldano.dal.SharedDataEvents;
import com.eldano.merchant.help.TipsDialog;
import com.eldano.model.Appointment;
import com.eldano.model.AppointmentParams;
import com.eldano.model.AppointmentResult;
import com.eldano.model.AppointmentStatus;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.eldano.utils.DateUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity for creating or editing an appointment. Upon creation of the activity, the creation of a new
 * appointment will be started, or if an existing appointment has to be loaded, then the
 * AppointmentLoadingFragment will be shown and replaced by the AppointmentFragment upon successful data load.
 * <p/>
 * New appointments are loaded based on:
 * - staff: optional - Staff preselection
 * - initDate: optional - Initial Date and time preselection.
 * - isNewAppointment: boolean
 * Editing an existing appointment is loaded based on:
 * - idAppointment : Optional column Id of the Appointment.
 *
 */
public class AppointmentActivity extends EldanoActivity implements SharedDataEvents.AppointmentsListener,
        SharedDataEvents.LoadAppointmentListener {

    // Static
    private static final String TAG = "AppointmentActivity";
    /**
     * Layout passed to setContentView in onCreate.
     */
    public static final int LAYOUT_ID = R.layout.appointment_activity;

    /**
     * The appointment is loaded based on this column ID.
     */
    public static final String INTENT_ID = "idAppointment";
    /**
     * Optional Staff parcelable copied onto a new appointment's staff content.
     */
    public static final String INTENT_STAFF = "staff";
    /**
     * Serializable appointment: it prefills a new appointment, or when editing it is edited
     * directly so nothing has to be loaded by id.
     */
    public static final String INTENT_APPT = "appointment";
    /**
     * Chooses between insertAppointment and updateAppointment on Done, and picks the titles,
     * toasts and exit animation; it is false if the extra is absent.
     */
    public static final String INTENT_NEW = "isNewAppointment";
    /**
     * Optional Date; rounded, it becomes the start for new appointments and for loaded
     * appointments that have no calendar slot.
     */
    public static final String INTENT_DATE = "initDate";

    /**
     * Keys for onSaveInstanceState, read back in initializeData when the activity is recreated.
     */
    private static final String STATE_IS_NEW = "isNew";
    private static final String STATE_CURRENT_APPOINTMENT = "appointment";
    private static final String STATE_IS_LOADING = "isLoading";
    private static final String STATE_LOADING_APPOINTMENT_ID = "loadingApptoinmentId";

    // Member variables
    private EldanoApp eldanoApp;
    private SharedData sharedData;
    private AlertProvider alertProvider;
    private boolean isNew;
    private MenuItem menuDone;
    private Appointment currentAppointment;
    private AppointmentParams params;
    /**
     * Copied into params.byPassConflicts on each Done press; the conflict dialog's Yes button sets
     * the flag on params directly instead.
     */
    private boolean bypassConflicts;
    /**
     * Returned by isExecutionReady(); it stays false only when the intent carries no extras.
     */
    private boolean isExecutionReady;
    private TipsDialog dialogTips;

    // State for loading an existing appointment from the provider
    private boolean isLoadingAppointment;
    /**
     * Id passed to loadAppointmentById; it is -1 when no load was started or when INTENT_ID is
     * missing.
     */
    private int loadAppointmentId;
    /**
     * Editor shown once an appointment is available; it always receives clones, never
     * currentAppointment itself.
     */
    private AppointmentFragment contentFragment;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling so that the exit animation matches new versus edit.
        overridePendingTransitionForAppointment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Indeterminate progress window feature
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Indeterminate progress is requested above, and requestWindowFeature has to be called
        // before setContentView.
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT_ID);
        // The spinner starts hidden and is shown only while an appointment is being fetched by id.
        setSupportProgressBarIndeterminateVisibility(false);

        initializeData(savedInstanceState);
        // Runs after initializeData because the title depends on currentAppointment and
        // isLoadingAppointment.
        initializeUi(savedInstanceState);
    }

    private void initializeData(final Bundle savedInstanceState) {
        eldanoApp = (EldanoApp) getApplication();
        sharedData = eldanoApp.getSharedData();
        alertProvider = eldanoApp.getDataProvider().getAlert();
        params = new AppointmentParams();
        isNew = false;
        isExecutionReady = false;
        bypassConflicts = false;
        isLoadingAppointment = false;
        loadAppointmentId = -1;

        // Recreation path: isNew, the loading flag, the pending id and the serialized appointment
        // all come from the saved bundle instead of the intent.
        if (savedInstanceState != null) {
            // Restore state
            isNew = savedInstanceState.getBoolean(STATE_IS_NEW);
            isLoadingAppointment = savedInstanceState.getBoolean(STATE_IS_LOADING);
            loadAppointmentId = savedInstanceState.getInt(STATE_LOADING_APPOINTMENT_ID);
            currentAppointment = (Appointment) savedInstanceState.getSerializable(STATE_CURRENT_APPOINTMENT);

            final Fragment restoredContentFragment = getSupportFragmentManager().findFragmentByTag("frameContent");

            // Update the state in the fragment
            if (isLoadingAppointment) {
                // A load that was still pending keeps the restored loading fragment on screen, so
                // a fresh editor is built for onAppointmentLoaded to swap in.
                contentFragment = new AppointmentFragment();
            } else {
                // With no pending load, the editor restored under tag frameContent is reused along
                // with its own edited state.
                contentFragment = (AppointmentFragment)restoredContentFragment;
            }

            if (isLoadingAppointment) {
                // Continue loading the appointment
                sharedData.loadAppointmentById(loadAppointmentId, this);
                setSupportProgressBarIndeterminateVisibility(true);
            }

            isExecutionReady = true;
        } else {

            contentFragment = new AppointmentFragment();

            // Check for intent data
            final Bundle extras = getIntent().getExtras();
            // Without extras nothing is shown, currentAppointment stays null and isExecutionReady
            // stays false.
            if (extras == null) {
                Log.w(TAG, "initializeData: Intent data should be provided to the activity...");
            } else {

                isNew = extras.getBoolean(INTENT_NEW);
                if (!isNew) {
                    // Is the appointment provided in the intent extras?
                    final Appointment appointment = (Appointment) extras.getSerializable(INTENT_APPT);
                    if (appointment == null) {
                        // We must load the appointment with the provided Id.
                        isLoadingAppointment = true;
                        // The appointment is fetched by id and the loading placeholder stays up
                        // until onAppointmentLoaded.
                        loadAppointmentId = extras.getInt(INTENT_ID, -1);
                        final AppointmentLoadingFragment loadingFragment = new AppointmentLoadingFragment();
                        replaceContentView(loadingFragment);

                        sharedData.loadAppointmentById(loadAppointmentId, this);
                        setSupportProgressBarIndeterminateVisibility(true);

                    } else {
                        // We must edit the appointment based on the currentAppointment that was provided.
                        replaceContentView(contentFragment);
                        // The passed appointment becomes the baseline that Done compares the
                        // edited clone against.
                        setCurrentAppointment(appointment);
                    }
                    isExecutionReady = true;
                } else {
                    // This is a new Appointment
                    replaceContentView(contentFragment);

                    // Populate an appointment at start, if provided by the caller
                    currentAppointment = (Appointment) extras.getSerializable(INTENT_APPT);

                    if (currentAppointment == null) {
                        currentAppointment = new Appointment();
                    }

                    // Check to see if a staff is provided.
                    final Staff staff = extras.getParcelable(INTENT_STAFF);
                    if (staff != null) {
                        currentAppointment.setStaffContent(staff);
                    }

                    // Check to see if a specific initial date (not only time) should be set.
                    Date initDate = (Date) extras.getSerializable(INTENT_DATE);
                    if (initDate == null) {
                        initDate = Calendar.getInstance().getTime();
                    }

                    // Set the Start and End of the appointment (start rounded up to 15 minutes).
                    final DateUtils.DateRange range = DateUtils.getHourRange(DateUtils.getTimeRoundedUpToMinuteMultiple(initDate, 15));
                    currentAppointment.start = range.start;
                    currentAppointment.end = range.end;

                    // This sets the title and hands the fragment its clone; the fragment must
                    // already be in place from the line above.
                    setCurrentAppointment(currentAppointment);
                    isExecutionReady = true;
                }
            }
        }
    }

    private void initializeUi(final Bundle savedInstanceState) {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Built each time, but shown only from onResume for new appointments.
        dialogTips = new TipsDialog();
        dialogTips.setMode(TipsDialog.Mode.AppointmentNew);
        dialogTips.setHtmlMain(getString(R.string.tips_dialog_path_appointment_new));

        updateActivityTitleFromState();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_NEW, isNew);
        outState.putBoolean(STATE_IS_LOADING, isLoadingAppointment);
        outState.putInt(STATE_LOADING_APPOINTMENT_ID, loadAppointmentId);
        // Only the baseline appointment is saved; the fragment keeps its own edited clone across
        // recreation.
        outState.putSerializable(STATE_CURRENT_APPOINTMENT, currentAppointment);
    }

    @Override
    public void onAppointmentLoaded(final Appointment appointment) {
        // Callbacks that arrive after onDestroy (eldanoApp is null) or when no load is pending are
        // ignored. Clearing the flag first makes a second callback a no-op.
        if (eldanoApp != null && isLoadingAppointment) {
            isLoadingAppointment = false;

            if (appointment == null) {
                eldanoApp.toastFailure(getString(R.string.communication_error), Toast.LENGTH_SHORT);
                finish();
                overridePendingTransitionForAppointment();
            } else {

                // A calendarId of -1 marks an appointment with no calendar slot. Its start comes
                // from the intent date and its end from durationTotal, e.g. a start of 10:15 plus
                // 45 minutes ends at 11:00.
                if (appointment.calendarId == -1) {
                    // This is a new Appointment (we never saved it to the DB).
                    final Bundle extras = getIntent().getExtras();
                    final Calendar calendar = Calendar.getInstance();

                    // Check to see if a specific initial date (not only time) should be set.
                    Date initDate = (Date) extras.getSerializable(INTENT_DATE);
                    if (initDate == null) {
                        initDate = calendar.getTime();
                    }

                    // Set the Start of the appointment.
                    final DateUtils.DateRange range = DateUtils.getHourRange(DateUtils.getTimeRoundedUpToMinuteMultiple(initDate, 15));
                    appointment.start = range.start;

                    // Compute the End from the total duration
                    calendar.setTime(appointment.start);
                    calendar.add(Calendar.MINUTE, appointment.durationTotal);
                    appointment.end = calendar.getTime();

                }

                // Replaces the loading placeholder with the editor before filling it.
                replaceContentView(contentFragment);
                setCurrentAppointment(appointment);
                setSupportProgressBarIndeterminateVisibility(false);
                // Runs onCreateOptionsMenu again so that the Done item's visibility reflects
                // whether the loaded appointment is editable.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The loading title overrides everything. Otherwise a non-editable appointment gets review, an
     * editable one with calendarId -1 gets new, and any other gets edit. A null appointment gives
     * an empty title.
     */
    private void updateActivityTitleFromState() {
        String title = "";
        if (currentAppointment != null) {
            if (currentAppointment.isEditable()) {
                if (currentAppointment.calendarId == -1) {
                    title = getString(R.string.appointment_title_new);
                } else {
                    title = getString(R.string.appointment_title_edit);
                }

            } else {
                title = getString(R.string.appointment_title_review);
            }
        }

        if (isLoadingAppointment) {
            title = getString(R.string.appointment_title_loading);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * contentFragment must be non-null here. The fragment gets a clone, so its edits leave
     * currentAppointment unchanged as the baseline for contentIsEqual on Done.
     */
    private void setCurrentAppointment(final Appointment appointment) {
        currentAppointment = appointment;
        updateActivityTitleFromState();

        // Give a copy of the appointment to the fragment.
        contentFragment.setAppointment(currentAppointment.clone());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventConsumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                eventConsumed = true;
                finish();
                overridePendingTransitionForAppointment();
                break;
            case R.id.item_done:
                // Done is ignored while loading or while the fragment reports invalid input; the
                // method then returns false.
                if (!isLoadingAppointment && contentFragment.isValid()) {
                    // The same params object is reused, so the bypass dialog can later resubmit
                    // exactly what was sent here.
                    params.appointment = contentFragment.getAppointment();
                    params.confirmMode = contentFragment.getConfirmationMode();
                    params.byPassConflicts = bypassConflicts;

                    if (isNew) {
                        // The outcome arrives asynchronously in onAppointmentOperationComplete.
                        sharedData.insertAppointment(params);
                    } else {

                        // This will check if the content was modified and send the request
                        // to persist the new content only if different. An appointment with no
                        // calendar slot yet is always sent, since its start was set on load.
                        if (currentAppointment.calendarId == -1 || !params.appointment.contentIsEqual(currentAppointment)) {
                            sharedData.updateAppointment(params);
                        } else {
                            // An unchanged appointment sends no request; the activity just warns
                            // and closes.
                            eldanoApp.toastWarning(getString(R.string.calendar_toast_appointment_no_change), Toast.LENGTH_LONG);
                            finish();
                            overridePendingTransitionForAppointment();
                        }
                    }

                    eventConsumed = true;
                }
                break;
            default:
                break;
        }

        return eventConsumed;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.appointment, menu);
        menuDone = menu.findItem(R.id.item_done);

        if (currentAppointment != null) {
            // While an appointment is still loading, currentAppointment is null and the item keeps
            // its inflated visibility until the menu is invalidated after the load.
            menuDone.setVisible(currentAppointment.isEditable());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired in onStart and onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public MenuState getMenuState() {
        return MenuState.Calendar;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        sharedData.registerAppointmentsListener(this);

        if (isNew) {
            // Tips Dialog
            final Fragment dialog = getSupportFragmentManager().findFragmentByTag("tips");
            // The tag check stops a second tips dialog when one was restored after recreation. The
            // per-user flag and isAdded stop it from being shown again.
            if (dialog == null) {
                final Profile profile = eldanoApp.getSession().getProfile();
                final UserPersistence user = eldanoApp.getUserPersistence(profile.userId);
                if (!user.getTipDisplayedAppointmentNew() && !dialogTips.isAdded()) {
                    dialogTips.show(getSupportFragmentManager(), "tips");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedData.unregisterAppointmentsListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing eldanoApp is what makes a late onAppointmentLoaded return without doing
        // anything.
        eldanoApp = null;
        sharedData = null;
        alertProvider = null;
        currentAppointment = null;
        params = null;
        menuDone = null;
        contentFragment = null;
    }

    @Override
    public boolean isExecutionReady() {
        return isExecutionReady;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppointmentsListChanged(final ArrayList<Appointment> appointments) {
        // Nothing to do here...
    }

    @Override
    public void onAppointmentOperationComplete(final AppointmentResult res) {
        // The operation failed when the appointment is NotAvailable or the operation status is
        // Error; a dialog is shown and the activity stays open.
        if (res.status == AppointmentStatus.NotAvailable || res.statusOp == AppointmentStatus.Error) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // A reason of 0 gives a failure dialog with only an OK button. Any other reason code
            // is translated and offered with Yes and No bypass buttons.
            if (res.reason == 0) {
                builder.setTitle(R.string.title_popup_fail);
                String message = getString(R.string.conf_bypass_calendar_rules) + "\n\n";
                message += AppointmentProvider.translateReasonErrorCode(this, -100);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.common_button_ok, null);

            } else {
                builder.setTitle(R.string.title_popup_bypass_calendar_rules);
                String message = getString(R.string.conf_bypass_calendar_rules) + "\n\n";
                message += AppointmentProvider.translateReasonErrorCode(this, res.reason);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.bypass_calendar_rules_yes_btn, new BypassClickListener());
                builder.setNegativeButton(R.string.bypass_calendar_rules_no_btn, new BypassClickListener());
            }
            final Dialog dialog = builder.create();
            dialog.show();

        } else {
            if (res.statusOp == AppointmentStatus.Warning) {
                // The appointment has been made but there is a warning.
                Log.w(TAG, "The appointment has been made but there is a warning.");
                Log.w(TAG, "Warning: " + AppointmentProvider.translateReasonErrorCode(this, res.reason));
                eldanoApp.toastWarning(AppointmentProvider.translateReasonErrorCode(this, res.reason), Toast.LENGTH_LONG);
            }

            // On success the alert list is requested again, a toast matching insert or update is
            // shown, and the activity finishes with RESULT_OK.
            alertProvider.getAlertList(true);

            int msgID;
            if (isNew) {
                msgID = R.string.calendar_toast_appointment_insert_success;
            } else {
                msgID = R.string.calendar_toast_appointment_update_success;
            }
            eldanoApp.toastSuccess(getString(msgID), Toast.LENGTH_LONG);

            setResult(Activity.RESULT_OK);
            finish();
            overridePendingTransitionForAppointment();
        }
    }

    /**
     * Handles the bypass dialog. No keeps the editor open with a warning so the user can change
     * the appointment. Yes resubmits the last params with byPassConflicts set, and the answer
     * comes back through onAppointmentOperationComplete again.
     */
    class BypassClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.e(TAG, "The user decided to NOT by pass the rules.");
                    final int msgID;
                    if (isNew) {
                        msgID = R.string.calendar_toast_appointment_insert_not_bypassed;
                    } else {
                        msgID = R.string.calendar_toast_appointment_update_not_bypassed;
                    }
                    eldanoApp.toastWarning(getString(msgID), Toast.LENGTH_LONG);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    params.byPassConflicts = true;
                    if (isNew) {
                        sharedData.insertAppointment(params);
                    } else {
                        sharedData.updateAppointment(params);
                    }
                    break;
            }
        }
    }

    /**
     * New appointments close with the modal animation and edits slide out to the right; it is
     * called right after finish or the default back handling.
     */
    public void overridePendingTransitionForAppointment() {
        if (isNew) {
            overridePendingTransition(R.anim.model_close_in, R.anim.model_close_out);
        } else {
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

}
