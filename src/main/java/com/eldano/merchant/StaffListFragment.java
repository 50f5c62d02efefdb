/*
 * Shows the staff provider's list in a filterable, checkable ListView and forwards row events to a
 * listener set by the host. Each resume registers with the staff provider, shows a loading state
 * and requests the staff and service lists; onStaffListChanged then copies the result into its own
 * list, hands it to the adapter, reapplies the current search text and switches between the list
 * and the empty panel. The search box filters through the adapter's filter, and the public methods
 * let the host check or uncheck all rows, read the checked rows and disable the list while a staff
 * operation runs, which onStaffOperationComplete undoes.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.dal.ServiceProvider;
import com.eldano.dal.StaffProvider;
import com.eldano.dal.StaffProviderEvents;
import com.eldano.merchant.staff.StaffListAdapter;
import com.eldano.merchant.staff.StaffListEvents;
import com.eldano.model.Service;
import com.eldano.model.Staff;
import com.eldano.model.StaffResult;

import java.util.ArrayList;

/**
 * Content Fragment displaying the filterable, checkable list of staff.
 */
public class StaffListFragment extends SherlockFragment
   implements StaffProviderEvents.OperationListener {
   // ////////////////////////////////////////////////////////////////
   // CONSTANTS
   // ////////////////////////////////////////////////////////////////
   private static final String TAG = "StaffListFragment";

   // ////////////////////////////////////////////////////////////////
   // MEMBERS
   // ////////////////////////////////////////////////////////////////
   private Activity activity;
   private RelativeLayout mainLayout;
   private RelativeLayout emptyLayout;
   private TextView emptyList;
   private EditText txtStaff;
   private ListView listViewStaff;
   private ArrayList<Staff> listStaff;
   private StaffListAdapter listAdapterStaff;
   /**
    * May be set before the view exists, in which case onCreateView passes it to the adapter once
    * it is created.
    */
   private StaffListEvents.FragmentListener viewEventListener;

   private Session session;
   private StaffProvider staffProvider;
   private ServiceProvider serviceProvider;

   @Override
   public void onAttach(Activity hostActivity) {
      super.onAttach(hostActivity);
      this.activity = hostActivity;

      EldanoApp app = (EldanoApp) activity.getApplication();
      this.session = app.getSession();
      this.staffProvider = app.getDataProvider().getStaff();
      this.serviceProvider = app.getDataProvider().getService();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      listStaff = new ArrayList<Staff>();
   }

   @SuppressLint("NewApi")
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      mainLayout = (RelativeLayout) inflater.inflate(
         R.layout.staff_list_activity, null);

      emptyLayout = (RelativeLayout) mainLayout
         .findViewById(R.id.staff_list_empty);
      emptyList = (TextView) mainLayout.findViewById(R.id.staff_list_label_empty);
      txtStaff = (EditText) mainLayout.findViewById(R.id.staff_edit_find);
      txtStaff.addTextChangedListener(new StaffFilterTextChanged());

      listViewStaff = (ListView) mainLayout.findViewById(R.id.staff_list);
      // Starts from the provider's listStaff field; onStaffListChanged later replaces the
      // adapter's data with this fragment's own copy.
      listAdapterStaff = new StaffListAdapter(
         (EldanoApp) activity.getApplication(),
         activity.getApplicationContext(),
         staffProvider.listStaff,
         session.getProfile());
      listViewStaff.setAdapter(listAdapterStaff);
      // Software layers only exist from API 11 on, so older devices skip the call; the lint
      // suppression above covers it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         listViewStaff.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

      if (viewEventListener != null)
         listAdapterStaff.setViewListener(viewEventListener);

      return mainLayout;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onResume() {
      super.onResume();

      // Every time the fragment resumes we will reload the whole Staff
      // list to make sure there's nothing stale displayed.
      if (listStaff == null || listStaff.size() == 0) {
         listViewStaff.setVisibility(View.GONE);
         emptyLayout.setVisibility(View.VISIBLE);
      }
      // Registered before the requests so their replies reach onStaffListChanged; onPause
      // unregisters, so events arrive only while resumed.
      staffProvider.registerStaffOperationListener(this);
      emptyList.setText(R.string.common_loading);
      this.getSherlockActivity()
         .setSupportProgressBarIndeterminateVisibility(true);
      staffProvider.getStaffList(false);
      serviceProvider.getServiceList(false);
   }

   @Override
   public void onPause() {
      super.onPause();
      staffProvider.unregisterStaffOperationListener(this);
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();

      mainLayout = null;
      emptyLayout = null;
      emptyList = null;
      txtStaff = null;
      listViewStaff = null;

      if (listAdapterStaff != null) {
         // The adapter is released along with the views, so it is rebuilt in the next
         // onCreateView.
         listAdapterStaff.destroy();
         listAdapterStaff = null;
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      activity = null;
      session = null;
      staffProvider = null;
      if (listStaff != null) {
         listStaff.clear();
         listStaff = null;
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      activity = null;
      session = null;
      staffProvider = null;
   }

   // ////////////////////////////////////////////////////////////////
   // EVENT HANDLERS
   // ////////////////////////////////////////////////////////////////
   @Override
   public void onStaffListChanged(ArrayList<Staff> listStaff) {
      // Cleared before adding so a repeated event replaces the rows rather than appending
      // duplicates; with 5 staff and "an" typed in the search box, the list holds 5 while the
      // adapter shows only the matches.
      this.listStaff.clear();
      this.listStaff.addAll(listStaff);
      listAdapterStaff.updateDataSet(this.listStaff);
      listAdapterStaff.getFilter().filter(txtStaff.getText());
      listAdapterStaff.notifyDataSetChanged();

      // The empty message replaces the loading text only once a result with no staff has arrived.
      if (this.listStaff.size() == 0) {
         emptyList.setText(R.string.staff_list_message_empty);
         listViewStaff.setVisibility(View.GONE);
         emptyLayout.setVisibility(View.VISIBLE);
      } else {
         emptyLayout.setVisibility(View.GONE);
         listViewStaff.setVisibility(View.VISIBLE);
      }
      this.getSherlockActivity()
         .setSupportProgressBarIndeterminateVisibility(false);
   }

   @Override
   public void onStaffOperationComplete(StaffResult result) {
      // Runs after a staff operation such as the deletions started by the activity: it clears all
      // checks and undoes the enable(false) set before them.
      listAdapterStaff.uncheckAll();
      enable(true);
   }

   @Override
   public void onStaffServiceListChanged(Staff s, ArrayList<Service> listService) {
   }

   class StaffFilterTextChanged implements TextWatcher {
      @Override
      public void afterTextChanged(Editable editable) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
         int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Filters again on every change of the search text.
         listAdapterStaff.getFilter().filter(s);
      }
   }

   // ////////////////////////////////////////////////////////////////
   // API
   // ////////////////////////////////////////////////////////////////
   public void selectAllStaff() {
      listAdapterStaff.checkAll();
   }

   public void deselectAllStaff() {
      listAdapterStaff.uncheckAll();
   }

   /**
    * Both the ListView and the adapter are switched so rows ignore input while an operation is
    * running.
    */
   public void enable(boolean enable) {
      listViewStaff.setEnabled(enable);
      listAdapterStaff.setEnabled(enable);
   }

   public void setViewListener(StaffListEvents.FragmentListener listener) {
      // A null listener is ignored with a warning, so any previous listener stays in place.
      if (listener == null)
         Log.w(TAG,
            "setViewListener: Attempting to set a null ViewListener to the staff list fragment.");
      else {
         viewEventListener = listener;
         if (listAdapterStaff != null)
            listAdapterStaff.setViewListener(viewEventListener);
      }
   }

   /**
    * Returns the adapter's checked rows, which the activity validates before deleting.
    */
   public ArrayList<Staff> getSelectedStaff() {
      return listAdapterStaff.getCheckedList();
   }
}
