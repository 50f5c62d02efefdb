/*
 * Shows a dialog with a search field above a list of time zones, and reports the row the user
 * picks. onCreateDialog builds the adapter from the provider's time zone list, and each text
 * change in the search field runs the adapter's filter over it. A row click reaches
 * onTimeZoneClicked through the adapter, which passes the time zone to the dialog listener, if one
 * is set, and then dismisses the dialog. A dialog recreated through the no-argument constructor
 * starts with no listener until setDialogListener is called again.
 */
package com.eldano.merchant.business;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eldano.dal.TimeZoneProvider;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;

@SuppressLint("ValidFragment")
public class TimeZoneSelectionDialog extends DialogFragment implements TimeZoneListEvents.FragmentListener {

	private EditText                       txtTimes;

	private RelativeLayout                 mainLayout;
	private ListView                       listViewTimeZone;
	private TimeZoneListAdapter            listAdapterTimeZone;

	private TimeZoneProvider               timeZoneProvider;

	private DialogListener                 dialogListener;

	/**
	 * Leaves timeZoneProvider null, so onCreateDialog must fetch it from the activity's
	 * application.
	 */
	public TimeZoneSelectionDialog() {
		// Used by the framework when it re-creates the fragment. The provider is fetched in
		// onCreateDialog.
	}

	public TimeZoneSelectionDialog(EldanoApp eldanoApp) {
		timeZoneProvider = eldanoApp.getDataProvider().getTimeZone();
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		mainLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.time_zone_selection_dialog, null);

		txtTimes = (EditText) mainLayout.findViewById(R.id.time_edit_find);
		txtTimes.addTextChangedListener(new TimeFilterTextChanged());
		listViewTimeZone = (ListView) mainLayout.findViewById(R.id.time_zone_list);

		// Covers the no-argument constructor path, where no provider was passed in.
		if (timeZoneProvider == null) {
			timeZoneProvider = ((EldanoApp) getActivity().getApplication()).getDataProvider().getTimeZone();
		}

		// The adapter copies the given list, so later changes to the provider's list do not reach
		// this dialog.
		listAdapterTimeZone = new TimeZoneListAdapter((EldanoApp) getActivity().getApplication(), 
				getActivity().getApplicationContext(), 
				timeZoneProvider.listTimeZone
		);
		listViewTimeZone.setAdapter(listAdapterTimeZone);

		/**
		 * As of Android API 11 the list is rendered into a software layer.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listViewTimeZone.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Row clicks call onTimeZoneClicked on this dialog; the adapter throws on a null listener.
		listAdapterTimeZone.setViewListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.time_zone_list_dialog_title);
		builder.setView(mainLayout);

		return builder.create();
	}



	/**
	 * The TextChange handler of the search field.
	 * Every time the text changes, the time zone list is filtered with it.
	 */
	class TimeFilterTextChanged implements TextWatcher {
		public void afterTextChanged(Editable arg0) {}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty search text restores the full list; otherwise the filter keeps zones with a
			// word containing the text, and the adapter shows the new list.
			listAdapterTimeZone.getFilter().filter(s);
		}
	}

	@Override
	public void onTimeZoneClicked(TimeZoneProvider.EldanoTimeZone tz) {
		// Without a listener the pick is dropped, but the dialog still closes.
		if(dialogListener != null) {
			dialogListener.onTimeZoneSelected(tz);
		}
		this.dismiss();
	}

	public void setDialogListener(DialogListener l) {
		this.dialogListener = l;
	}

	public interface DialogListener {
		void onTimeZoneSelected(TimeZoneProvider.EldanoTimeZone tz);
	}
}
