package com.eldano.merchant.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.EldanoConfig;
import com.eldano.merchant.R;
import com.eldano.model.ConfigType;

/**
 * Chooses between live, demo and test configuration. The active one is shown by making its image
 * visible.
 */
public class ConfigTypeDialog
extends DialogFragment
{
	///
	/// Constants
	///
	/** Identifier for the selected element in an intent. **/
	public static final String INTENT_SELECTION = "selection";


	///
	/// Members
	///
	/** Holder for all layouts. **/
	private LinearLayout mainLayout;
	/** Holder for the live layout. **/
	private LinearLayout liveLayout;
	/** Holder for the demo layout. **/
	private LinearLayout demoLayout;
	/** Holder for the test layout. **/
	private LinearLayout testLayout;
	/** Holder for the configuration image selection. **/
	private ImageView liveImage;
	/** Holder for the configuration image selection. **/
	private ImageView demoImage;
	/** Holder for the configuration image selection. **/
	private ImageView testImage;
	/** Listener for all clickable items. **/
	private ConfigTypeListener selectListener;
	/** Listener for the dialog. **/
	private DialogListener dialogListener;

	
	///
	/// Inherited methods
	///
	/**
	 * Function called when the dialog is created.
	 */
	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		// Retrieve layouts
		mainLayout = (LinearLayout) getActivity().getLayoutInflater().inflate (R.layout.config_type_dialog, null);

		selectListener = new ConfigTypeListener();
		
		// Set the corresponding listener for each layouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from API 11. The guard is why NewApi is suppressed.
			mainLayout.setLayerType (View.LAYER_TYPE_SOFTWARE, null);
		}

		// Live
		liveLayout = (LinearLayout) mainLayout.findViewById (R.id.config_type_live);
		// The tag is the ConfigType reported when this row is clicked.
		liveLayout.setTag (ConfigType.Live);
		liveLayout.setOnClickListener (selectListener);
		liveImage = (ImageView) mainLayout.findViewById (R.id.config_type_live_image);

		// Demo
		demoLayout = (LinearLayout) mainLayout.findViewById (R.id.config_type_demo);
		demoLayout.setTag (ConfigType.Demo);
		demoLayout.setOnClickListener (selectListener);
		demoImage = (ImageView) mainLayout.findViewById (R.id.config_type_demo_image);

		// Test
		testLayout = (LinearLayout) mainLayout.findViewById (R.id.config_type_test);
		testLayout.setTag (ConfigType.Test);
		testLayout.setOnClickListener (selectListener);
		testImage = (ImageView) mainLayout.findViewById (R.id.config_type_test_image);

		// Build the main dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());

		// Check what is currently selected.
		EldanoApp app = (EldanoApp) getActivity().getApplication();
		// Reads the application's current configuration, so the dialog opens marking the active
		// choice.
		EldanoConfig cfg = app.getConfig();
		// Exactly one image is made VISIBLE. The others use INVISIBLE rather than GONE, so every
		// row keeps its space and the rows do not shift.
		switch (cfg.getConfigType()) {
			case Live:
				liveImage.setVisibility (View.VISIBLE);
				demoImage.setVisibility (View.INVISIBLE);
				testImage.setVisibility (View.INVISIBLE);
				break;
				
			case Demo:
				liveImage.setVisibility (View.INVISIBLE);
				demoImage.setVisibility (View.VISIBLE);
				testImage.setVisibility (View.INVISIBLE);
				break;
				
			case Test:
				liveImage.setVisibility (View.INVISIBLE);
				demoImage.setVisibility (View.INVISIBLE);
				testImage.setVisibility (View.VISIBLE);
				break;
		}
		builder.setView (mainLayout);

		return builder.create();
	}


	///
	/// Public methods
	///
	/**
	 * Set an object which will be notified of all events from clickable objects
	 * in this dialog.
	 * @param listener Object receiving events.
	 */
	public void setDialogListener (DialogListener listener)
	{
		// May be null, and clicks are then ignored.
		dialogListener = listener;
	}


	///
	/// Classes
	///
	/**
	 * Custom listener class for view which dispatches clicked events
	 * to the main ConfigTypeDialog instance.
	 */
	class ConfigTypeListener
	implements View.OnClickListener
	{
		@Override
		public void onClick (View view)
		{
			// Every clickable row in this dialog carries a tag, so the tag is passed on without a
			// null check.
			ConfigType type = (ConfigType) view.getTag();
			// Selection does not dismiss the dialog. It stays open unless the listener closes it.
			if (dialogListener != null) {
				dialogListener.onConfigTypeSelected (type);
			}
		}
	}
	
	
	/**
	 * Interface of events related to this class.
	 */
	public interface DialogListener
	{
		/**
		 * Event thrown when a configuration type is selected.
		 * @param type The configuration type selected.
		 */
		public void onConfigTypeSelected (ConfigType type);
	}
}
