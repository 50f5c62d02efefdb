/*
 * Hosts the staff list screen: it places a StaffListFragment in the content frame, receives that
 * fragment's row click and checkbox events, and drives the action bar menu, new-staff, deletion
 * and admin-change flows from them. Menu visibility follows the session profile, so only
 * administrators see add, select-all and change-admin, and delete and deselect-all appear once the
 * checked selection is non-empty. Deletion runs a validation pass, then a yes/no dialog whose
 * listener asks the staff provider to delete each selected entry while the fragment is disabled.
 * Picking a new admin goes through a staff selection dialog and a confirmation before the merchant
 * provider is called, and its admin-changed event closes the session.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.MerchantProvider;
import com.eldano.dal.MerchantProviderEvents;
import com.eldano.dal.StaffProvider;
import com.eldano.merchant.staff.StaffListEvents;
import com.eldano.merchant.staff.StaffSelectionDialog;
import com.eldano.model.Business;
import com.eldano.model.BusinessResult;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.Staff;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

/**
 * This class manages the operation of the Staff list Activity. This Activity is
 * responsible for handling a list of staff. The activity is able to handle
 * several staff selected at the same time. It implements FragmentListener to
 * intercept the staff list events (click, long click and selection changes).
 */
public class StaffListActivity extends EldanoActivity
   implements MerchantProviderEvents.OperationListener, StaffListEvents.FragmentListener {
   // ////////////////////////////////////////////////////////////////
   // CONSTANTS
   // ////////////////////////////////////////////////////////////////
   private static final String TAG = "StaffListActivity";

   // ////////////////////////////////////////////////////////////////
   // MEMBERS
   // ////////////////////////////////////////////////////////////////
   private MerchantProvider merchantProvider;
   private StaffProvider staffProvider;
   private Session session;
   private EldanoApp eldanoApp;
   private StaffListFragment contentFragment;
   /**
    * Copy of the last checked list reported by the fragment to an administrator; stays null until
    * the first such report, and is used for the delete confirmation text, the cancel toast, the
    * deletions and the feedback count.
    */
   private ArrayList<Staff> listSelectedStaff;

   /**
    * Set to true at the end of initializeData once providers and the fragment are in place, and
    * reported through isExecutionReady().
    */
   private boolean isExecutionReady;
   private FeedbackDialog dialogFeedback;

   private StaffDialogListener listenerStaffDialog;
   private StaffSelectionDialog dialogStaffs;
   /**
    * Holds the staffId picked in the admin selection dialog; -1 means nothing has been picked,
    * which the confirmation listener checks before calling changeAdmin.
    */
   private int newAdminId = -1;

   private MenuItem menuAddStaff;
   private MenuItem menuDeleteStaff;
   private MenuItem menuSelectAll;
   private MenuItem menuAdmin;
   private MenuItem menuDeselectAll;

   // ////////////////////////////////////////////////////////////////
   // LIFECYCLE CALLBACKS
   // ////////////////////////////////////////////////////////////////
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Requested before super.onCreate and setContentView because window features must be
      // requested before content is added; this is the spinner that onStaffClicked, onResume and
      // the fragment toggle.
      this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.staff_list_activity);

      // Data comes first because initializeUi registers this activity with merchantProvider, which
      // initializeData fetches; swapping the calls would leave that reference null.
      initializeData(savedInstanceState);
      initializeUi(savedInstanceState);
   }

   private void initializeData(Bundle savedInstanceState) {
      eldanoApp = (EldanoApp) this.getApplication();
      session = eldanoApp.getSession();
      staffProvider = eldanoApp.getDataProvider().getStaff();
      merchantProvider = eldanoApp.getDataProvider().getMerchant();

      // After recreation the fragment manager may already hold the list fragment under this tag,
      // so it is reused instead of adding a second one.
      contentFragment = (StaffListFragment) getSupportFragmentManager()
         .findFragmentByTag("frameContent");
      if (contentFragment == null)
         contentFragment = new StaffListFragment();
      // The listener is set on both a new and a reused fragment, since the fragment keeps it only
      // in a field; setViewListener also passes it to the adapter when the view already exists.
      contentFragment.setViewListener(this);

      if (contentFragment.isAdded() == false)
         replaceContentView(contentFragment);

      isExecutionReady = true;
   }

   private void initializeUi(Bundle savedInstanceState) {
      ActionBar actionBar = getSupportActionBar();
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setTitle(R.string.staff_list_title);

      // Both dialogs are built once here and reused each time they are shown; StaffDialogListener
      // receives the admin choice.
      dialogFeedback = new FeedbackDialog();

      listenerStaffDialog = new StaffDialogListener();
      dialogStaffs = new StaffSelectionDialog();
      dialogStaffs.setTitleStringId(R.string.staff_select_admin_dialog_title);
      dialogStaffs.setDialogListener(listenerStaffDialog);

      // Paired with the unregister call in onDestroy, so onAdminChanged can arrive for as long as
      // the activity exists, including while it is stopped.
      merchantProvider.registerBusinessOperationListener(this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean eventConsumed = true;

      // Returns true for every id handled below and false for any other, so unhandled items are
      // left to other handlers.
      switch (item.getItemId()) {
      case android.R.id.home:
         clearKeyboard();
         toggle();
         break;
      case R.id.subitem_options_feedback:
         showFeedback();
         break;
      case R.id.stafflist_item_add:
         createNewStaff();
         break;
      case R.id.stafflist_item_select_all:
         contentFragment.selectAllStaff();
         break;
      case R.id.stafflist_item_admin:
         changeAdmin();
         break;
      case R.id.stafflist_item_deselect_all:
         contentFragment.deselectAllStaff();
         break;
      case R.id.stafflist_item_delete:
         deleteSelectedStaff();
         break;
      case R.id.stafflist_item_help:
         showHelp();
         break;
      default:
         eventConsumed = false;
         break;
      }

      return eventConsumed;
   }

   /**
    * The change-admin item is hidden for non-administrators in onCreateOptionsMenu; this check
    * only logs if it is reached anyway.
    */
   private void changeAdmin() {
      Profile p = session.getProfile();
      if (p.isAdmin() == false)
         Log.w(TAG,
            "changeAdmin: Can't change the admin as the currently logged user is not an administrator.");
      else
         dialogStaffs.show(getSupportFragmentManager(), "staffSelect");
   }

   /**
    * The items are kept in fields so onStaffCheckedListChanged can change their visibility later;
    * delete and deselect-all start hidden because nothing is checked yet.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getSupportMenuInflater().inflate(R.menu.staff_list, menu);

      menuAddStaff = menu.findItem(R.id.stafflist_item_add);
      menuDeleteStaff = menu.findItem(R.id.stafflist_item_delete);
      menuSelectAll = menu.findItem(R.id.stafflist_item_select_all);
      menuAdmin = menu.findItem(R.id.stafflist_item_admin);
      menuDeselectAll = menu.findItem(R.id.stafflist_item_deselect_all);

      Profile p = session.getProfile();
      if (p.isAdmin()) {
         menuAddStaff.setVisible(true);
         menuSelectAll.setVisible(true);
         menuAdmin.setVisible(true);
      } else {
         menuAddStaff.setVisible(false);
         menuSelectAll.setVisible(false);
         menuAdmin.setVisible(false);
      }
      menuDeselectAll.setVisible(false);
      menuDeleteStaff.setVisible(false);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onStart() {
      super.onStart();
      EasyTracker.getInstance(this).activityStart(this);
   }

   @Override
   public void onResume() {
      super.onResume();

      // Clears the spinner that onStaffClicked turns on before opening StaffActivity;
      // StaffListFragment.onResume shows it again while it reloads the list.
      this.setSupportProgressBarIndeterminateVisibility(false);
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // Unregistered before merchantProvider is set to null below, which would otherwise make this
      // call impossible.
      merchantProvider.unregisterBusinessOperationListener(this);

      eldanoApp = null;
      session = null;
      staffProvider = null;
      merchantProvider = null;

      if (listSelectedStaff != null) {
         listSelectedStaff.clear();
         listSelectedStaff = null;
      }

      menuAddStaff = null;
      menuDeleteStaff = null;
      menuSelectAll = null;
      menuAdmin = null;
      menuDeselectAll = null;

      contentFragment = null;
   }

   // ////////////////////////////////////////////////////////////////
   // EVENT HANDLERS
   // ////////////////////////////////////////////////////////////////
   @Override
   public void onBusinessOperationComplete(BusinessResult result) {
   }

   @Override
   public void onBusinessRetrieved(Business business) {
      // Do nothing.
   }

   @Override
   public void onAdminChanged() {
      // The admin-changed event from the merchant provider ends the current session through the
      // application object.
      eldanoApp.closeSession(this, true);
   }

   @Override
   public void onStaffClicked(Staff staff) {
      // The spinner stays on until this activity resumes, where onResume hides it.
      setSupportProgressBarIndeterminateVisibility(true);
      Intent i = new Intent(getApplicationContext(), StaffActivity.class);
      // The Staff object travels as an intent extra, so it must be Serializable or Parcelable;
      // isNewStaff false tells StaffActivity to edit it rather than create one.
      i.putExtra("isNewStaff", false);
      i.putExtra("staff", staff);
      startActivity(i);
      overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
   }

   @Override
   public void onStaffLongClicked(Staff staff) {
   }

   @Override
   public void onStaffCheckedListChanged(ArrayList<Staff> selectedStaffList) {
      // For non-administrators the selection is ignored: listSelectedStaff and the menu stay as
      // they were.
      Profile p = session.getProfile();
      if (p.isAdmin() == false)
         Log.i(TAG,
            "onStaffCheckedListChanged: The user doesn't have the rights to modify the selection.");
      else {
         // The list is copied so later changes to the caller's list don't alter it; with 2 rows
         // checked, select-all is hidden and deselect-all and delete are shown, and with 0 it is
         // the reverse.
         listSelectedStaff = new ArrayList<Staff>(selectedStaffList);

         if (selectedStaffList.size() > 0) {
            menuSelectAll.setVisible(false);
            menuDeselectAll.setVisible(true);
            menuDeleteStaff.setVisible(true);
         } else {
            menuSelectAll.setVisible(true);
            menuDeselectAll.setVisible(false);
            menuDeleteStaff.setVisible(false);
         }
      }
   }

   @Override
   public MenuState getMenuState() {
      return MenuState.Personnel;
   }

   @Override
   public boolean isExecutionReady() {
      return isExecutionReady;
   }

   private void createNewStaff() {
      // Simply go to the Staff edition activity, flagging it that we're
      // adding a new staff.
      Intent i = new Intent(getApplicationContext(), StaffActivity.class);
      // Same target as onStaffClicked but with isNewStaff true and no staff extra, and with the
      // open animations instead of the slide ones.
      i.putExtra("isNewStaff", true);
      startActivity(i);
      overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
   }

   /**
    * Reads the fragment's current checked list and stops at the first offending entry: one
    * matching the profile's adminId shows the admin error with that first name, otherwise one
    * matching the logged-in staffId shows the active-user error, and either returns false. The
    * admin check comes first for a given entry, and an empty selection returns true.
    */
   private boolean isSelectionReadyForDeletion() {
      boolean ready = false;
      Profile p = session.getProfile();

      ArrayList<Staff> list = contentFragment.getSelectedStaff();
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setNeutralButton(R.string.common_button_ok, null);

      String message;
      for (Staff s : list) {
         if (s.staffId == p.adminId) {
            message = String.format(
               getString(R.string.staff_error_cannot_delete_admin),
               s.firstName);
            builder.setMessage(message);
            builder.show();
            return ready;
         } else if (s.staffId == p.staffId) {
            message = getString(R.string.staff_error_cannot_delete_active);
            builder.setMessage(message);
            builder.show();
            return ready;
         }
      }

      ready = true;
      return ready;
   }

   /**
    * Only a selection that passed validation reaches the confirmation; its text is built from
    * listSelectedStaff, e.g. 3 entries give the plural message formatted with 3, while 1 gives the
    * singular message with that person's first name.
    */
   private void deleteSelectedStaff() {
      Dialog dialog;

      if (!isSelectionReadyForDeletion())
         Log.e(TAG, "The staff selection is invalid.");
      else {

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.staff_confirmation_delete_title);

         Staff s;
         String message;
         int staffCount = listSelectedStaff.size();
         if (staffCount > 1)
            message = String.format(
               getString(R.string.staff_confirmation_delete_message_all),
               staffCount);
         else {
            s = listSelectedStaff.get(0);
            message = String.format(
               getString(R.string.staff_confirmation_delete_message_one),
               s.firstName);
         }
         builder.setMessage(message);

         // One listener serves both buttons and tells them apart by the which value.
         DeleteConfirmationClickListener l = new DeleteConfirmationClickListener();
         builder.setPositiveButton(R.string.common_button_yes, l);
         builder.setNegativeButton(R.string.common_button_no, l);

         dialog = builder.create();
         dialog.show();

      }
   }

   private void showFeedback() {
      // The listener is set again on every call, so the feedback carries the state at the time it
      // is gathered.
      dialogFeedback
         .setDialogListener(new FeedbackDialog.DialogListener() {

            @Override
            public void onFeedbackGathered(Feedback feedback) {
               // Tags the feedback with this activity and the fragment's toString, plus the
               // selected count, which is 0 while listSelectedStaff is still null.
               feedback.uiPath = TAG + "/" + contentFragment.toString();

               if (listSelectedStaff == null)
                  feedback.viewState = "Selected staff count: 0";
               else
                  feedback.viewState = "Selected staff count: "
                     + listSelectedStaff.size();

               // Relies on the application context being the EldanoApp instance, as in
               // initializeData.
               EldanoApp app = (EldanoApp) getApplicationContext();
               FeedbackProvider dataProvider = app.getDataProvider()
                  .getFeedback();
               dataProvider.sendFeedback(feedback);
            }
         });
      dialogFeedback.show(getSupportFragmentManager(), "feedback");
   }

   private void showHelp() {
      HelpActivity.startContextualHelpActivity(this,
         HelpProvider.ContextualHelp.StaffList);
   }

   /**
    * "No" only cancels the dialog; "Yes" runs the caller's listener, so the caller decides what
    * confirmation does.
    */
   public void popConfirmation(String msg, DialogInterface.OnClickListener cl) {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);

      alert.setMessage(msg);
      alert.setNegativeButton(R.string.common_button_no,
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         });
      alert.setPositiveButton(R.string.common_button_yes, cl);
      alert.show();
   }

   // ////////////////////////////////////////////////////////////////
   // HELPER CLASSES
   // ////////////////////////////////////////////////////////////////

   class DeleteConfirmationClickListener implements
      DialogInterface.OnClickListener {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         // Yes disables the list and issues one deleteStaff call per selected entry; the fragment
         // re-enables itself in onStaffOperationComplete. No shows a warning toast, plural for
         // more than one entry, otherwise naming the single entry. Other which values do nothing.
         switch (which) {
         case Dialog.BUTTON_POSITIVE:
            contentFragment.enable(false);
            for (Staff s : listSelectedStaff)
               staffProvider.deleteStaff(s);
            break;
         case Dialog.BUTTON_NEGATIVE:
            Log.e(TAG, "The user decided to NOT go thru with the delete action.");
            String message;
            if (listSelectedStaff.size() > 1)
               message = getString(R.string.staff_toast_delete_cancelled_all);
            else {
               Staff s = listSelectedStaff.get(0);
               message = String.format(
                  getString(R.string.staff_toast_delete_cancelled_one),
                  s.firstName);
            }
            eldanoApp.toastWarning(message, Toast.LENGTH_LONG);
            break;
         }
      }
   }

   /**
    * Reopens the admin selection dialog on a view click, and on a pick stores the id in
    * newAdminId, then asks for confirmation before merchantProvider.changeAdmin is called with it.
    */
   class StaffDialogListener implements View.OnClickListener,
      StaffSelectionDialog.DialogListener {

      @Override
      public void onClick(View v) {
         dialogStaffs.show(getSupportFragmentManager(),
            "staffSelect");
      }

      @Override
      public void onStaffSelected(Staff staff) {
         StaffListActivity.this.newAdminId = staff.staffId;
         StaffListActivity.this
            .popConfirmation(
               StaffListActivity.this.getString(R.string.conf_admin),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     if (StaffListActivity.this.newAdminId == -1)
                        Log.e(StaffListActivity.TAG,
                           "No staff selected.");
                     else
                        merchantProvider
                           .changeAdmin(StaffListActivity.this.newAdminId);
                  }
               });
      }
   }
}
