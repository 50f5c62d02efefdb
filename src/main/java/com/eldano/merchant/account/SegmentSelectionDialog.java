package com.eldano.merchant.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Segment;

import java.util.ArrayList;

/**
 * Searchable segment picker. A click reports the segment and closes the dialog.
 */
public class SegmentSelectionDialog
extends DialogFragment
implements SegmentListEvents.FragmentListener
{
	///
	/// Members
	///
	private RelativeLayout mainLayout;
	private EditText txtSegments;
	private ListView listViewSegments;
	private SegmentListAdapter listAdapterSegments;
	private DialogListener dialogListener;
	private ArrayList<Segment> segmentList;

	
	
	/**
	 * The list is handed to the adapter, which copies it when the dialog is created.
	 */
	public SegmentSelectionDialog( ArrayList<Segment> list )
	{
		segmentList = list;
	}

	/**
	 * Empty constructor used by the fragment system when it recreates the dialog.
	 */
	public SegmentSelectionDialog()
	{
		segmentList = new ArrayList<Segment>();
	}

	
	/**
	 * Function called when the dialog is created.
	 */
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		/// Retrieve components
		mainLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.segment_selection_dialog, null);
		
		// Retrieve handles
		txtSegments = (EditText) mainLayout.findViewById(R.id.segment_edit_find);
		// Each text change refilters the list through the adapter's filter.
		txtSegments.addTextChangedListener(new SegmentFilterTextChanged());
		listViewSegments = (ListView) mainLayout.findViewById(R.id.segment_list);
		
		listAdapterSegments = new SegmentListAdapter((EldanoApp)getActivity().getApplication(),
						getActivity().getApplicationContext(), segmentList);
		listViewSegments.setAdapter(listAdapterSegments);
		
		// Use software rendering for the list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from API 11, hence the guard and the NewApi suppression.
			listViewSegments.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Set the segment list listener to this object
		listAdapterSegments.setViewListener(this);
		
		// Build the main view.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.segement_list_dialog_title);
		builder.setView(mainLayout);
		
		return builder.create();
	}


	/**
	 * Dialog listener for this class, which provides an easier interface than the segment list fragment
	 * listener (which launches events including this widget).
	 */
	public interface DialogListener
	{
		/**
		 * Event called when a segment is selected in the dialog.
		 * @param seg Selected segment.
		 */
		public void onSegmentSelected(Segment seg);
	}


	/**
	 * Implementation for segment selection listener from segments list.
	 */
	@Override
	public void onSegmentClicked(Segment segment)
	{
		// Notify listeners of the selection.
		if( dialogListener != null ) {
			// The listener is told before dismiss, while the dialog is still showing.
			dialogListener.onSegmentSelected( segment );
		}
		// Dismiss this dialog, since the segment selection is now done.
		this.dismiss();
	}

	
	/**
	 * Set a dialog listener to this object so we can dispatch events when interaction occur in the dialog.
	 * @param listener Dialog listener.
	 */
	public void setDialogListener( DialogListener listener )
	{
		// May be null. A click then still dismisses the dialog.
		dialogListener = listener;
	}
	
	
	/**
	 * Listener used to filter the content of the list from user input.
	 */
	class SegmentFilterTextChanged
	implements TextWatcher
	{
		/**
		 * Filtering runs off the UI thread, and results reach the adapter later through
		 * publishResults.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Filter from user data.
			listAdapterSegments.getFilter().filter(s);
		}
		
		/**
		 * Only onTextChanged is used, so the other callbacks are left empty.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	}
}
