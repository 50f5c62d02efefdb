/*
 * Runs the service list screen. onCreate enables the title-bar progress spinner, attaches a
 * ServiceListFragment and registers this activity as its listener, so taps, group taps and
 * checkbox changes come back here. Taps open ServiceActivity or ServiceGroupActivity, with an
 * "isNewService" flag in the intent. The options menu depends on whether the session profile is an
 * admin, and it drives add, select-all, deselect-all, delete, feedback and help. Checked services
 * reported by the fragment are copied into listSelectedServices, which the delete flow reads
 * before it asks for confirmation and deletes through the shared ServiceProvider.
 */
package com.eldano.merchant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.FeedbackProvider;
import com.eldano.dal.HelpProvider;
import com.eldano.dal.ServiceProvider;
import com.eldano.merchant.services.ServiceListEvents;
import com.eldano.model.Feedback;
import com.eldano.model.Profile;
import com.eldano.model.Service;
import com.eldano.model.ServiceGroup;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class ServiceListActivity
	extends EldanoActivity
	implements ServiceListEvents.FragmentListener
{
	protected static final String	FormattedDurationFieldName	= "formatted_duration";
	protected static final String	FormattedPriceFieldName		= "formatted_cost";

	private static final String	TAG						= "ServiceListActivity";

	// private members
	private EldanoApp			eldanoApp;
	private Session				session;
	private ServiceProvider		serviceProvider;
	/**
	 * Becomes true only at the end of initializeData; isExecutionReady() returns it to callers.
	 */
	private boolean				isExecutionReady;
	private FeedbackDialog		dialogFeedback;

	private ServiceListFragment	contentFragment;

	private MenuItem			menuAddService;
	private MenuItem			menuDeleteService;
	private MenuItem			menuAddServiceGroup;
	private MenuItem			menuSelectAll;
	private MenuItem			menuDeselectAll;

	/**
	 * Set only by onServiceCheckedListChanged, and only for admin users. It holds its own copy of
	 * the list, so later changes to the fragment's list do not alter it. The delete dialog and its
	 * listener read it.
	 */
	private ArrayList<Service>	listSelectedServices;

	// UI
	// =============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before super.onCreate and setContentView, or Android
		// throws. This feature is what lets setSupportProgressBarIndeterminateVisibility show a
		// spinner later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_list_activity);

		initializeData(savedInstanceState);
		initializeUi(savedInstanceState);
	}

	private void initializeData(Bundle savedInstanceState)
	{
		eldanoApp = (EldanoApp) getApplication();
		session = eldanoApp.getSession();

		serviceProvider = eldanoApp.getDataProvider().getService();

		// If the fragment manager already holds a fragment under this tag, for example after a
		// rotation, that fragment is reused instead of adding a second one.
		contentFragment =
			(ServiceListFragment) (getSupportFragmentManager()).findFragmentByTag("frameContent");

		if (null == contentFragment)
		{
			contentFragment = new ServiceListFragment();
		}

		// The listener is set again on every creation because each activity instance is a new
		// object. setViewListener also passes it to the fragment's adapter if that adapter already
		// exists.
		contentFragment.setViewListener(this);

		replaceContentView(contentFragment);

		isExecutionReady = true;
	}

	private void initializeUi(Bundle savedInstanceState)
	{
		ActionBar action = getSupportActionBar();
		action.setHomeButtonEnabled(true);
		action.setDisplayHomeAsUpEnabled(false);
		action.setTitle(R.string.servicelist_title);

		dialogFeedback = new FeedbackDialog();
	}

	// Activity events

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		// Unhandled ids return false, so normal menu processing continues for them.
		boolean eventConsumed = true;

		switch (item.getItemId())
		{
			case android.R.id.home:
				clearKeyboard();
				toggle();
				break;

			case R.id.subitem_options_feedback:
				showFeedback();
				break;

			case R.id.item_add_service_group:
				createNewServiceGroup();
				break;

			case R.id.servicelist_item_add:
				createNewService();
				break;

			case R.id.servicelist_item_select_all:
				contentFragment.selectAllService();
				break;

			case R.id.servicelist_item_deselect_all:
				contentFragment.deselectAllService();
				break;

			case R.id.servicelist_item_delete:
				deleteSelectedService();
				break;

			case R.id.servicelist_item_help:
				showHelp();
				break;

			default:
				eventConsumed = false;
				break;
		}

		return eventConsumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.service_list, menu);

		menuAddService = menu.findItem(R.id.servicelist_item_add);
		menuAddServiceGroup = menu.findItem(R.id.item_add_service_group);
		menuDeleteService = menu.findItem(R.id.servicelist_item_delete);
		menuSelectAll = menu.findItem(R.id.servicelist_item_select_all);
		menuDeselectAll = menu.findItem(R.id.servicelist_item_deselect_all);

		// Admins see add service, add group and select all, and non-admins see none of them.
		// Deselect-all and delete start hidden for everyone. The saved MenuItem fields are later
		// toggled by onServiceCheckedListChanged.
		Profile userProfile = session.getProfile();
		if (userProfile.isAdmin())
		{
			menuAddService.setVisible(true);
			menuAddServiceGroup.setVisible(true);
			menuSelectAll.setVisible(true);
		}
		else
		{
			menuAddService.setVisible(false);
			menuAddServiceGroup.setVisible(false);
			menuSelectAll.setVisible(false);
		}

		menuDeselectAll.setVisible(false);
		
		menuDeleteService.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Hides the spinner that onServiceClicked turns on before it launches ServiceActivity.
		setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops every reference this activity holds, including the selection copy, the menu items
		// and the fragment.
		eldanoApp = null;
		session = null;
		serviceProvider = null;

		if (null != listSelectedServices)
		{
			listSelectedServices.clear();
			listSelectedServices = null;
		}

		menuAddService = null;
		menuAddServiceGroup = null;
		menuDeleteService = null;
		menuSelectAll = null;
		menuDeselectAll = null;
		contentFragment = null;
	}

	@Override
	public void onServiceClicked(Service service)
	{
		setSupportProgressBarIndeterminateVisibility(true);

		// An existing service opens with isNewService false and the Service under "service", with
		// a slide animation. createNewService instead passes true, adds no service and uses the
		// open animation.
		Intent intent = new Intent(getApplicationContext(), ServiceActivity.class);
		intent.putExtra("isNewService", false);
		intent.putExtra("service", service);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Long taps are accepted but do nothing here.
	 */
	@Override
	public void onServiceLongClicked(Service service)
	{
	}

	@Override
	public void onGroupClicked(ServiceGroup group)
	{
		if (null != group)
		{
			// The group screen receives the same "isNewService" key, set to false, with the group
			// under "group". A null group opens nothing.
			Intent intent = new Intent(getApplicationContext(), ServiceGroupActivity.class);
			intent.putExtra("isNewService", false);
			intent.putExtra("group", group);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}

	@Override
	public void onServiceCheckedListChanged(ArrayList<Service> checkedList)
	{
		// For non-admin users, neither the stored selection nor the menu changes.
		if (!session.getProfile().isAdmin())
		{
			Log.i(TAG, "onServiceCheckedListChanged: The user doesn't have the rights to modify the selection.");
			return;
		}

		listSelectedServices = new ArrayList<Service>(checkedList);

		// With 2 services checked, select-all is hidden and deselect-all and delete are shown.
		// When the count drops to 0, only select-all is shown again.
		if (checkedList.size() > 0)
		{
			menuSelectAll.setVisible(false);
			menuDeselectAll.setVisible(true);	
			menuDeleteService.setVisible(true);
		}
		else
		{
			menuSelectAll.setVisible(true);
			menuDeselectAll.setVisible(false);	
			menuDeleteService.setVisible(false);
		}
	}

	@Override
	public MenuState getMenuState()
	{
		return MenuState.Services;
	}

	@Override
	public boolean isExecutionReady()
	{
		return isExecutionReady;
	}

	// Private functions
	// =============================================================================================

	private void createNewService()
	{
		Intent intent = new Intent(getApplicationContext(), ServiceActivity.class);
		intent.putExtra("isNewService", true);
		startActivity(intent);
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}

	private void createNewServiceGroup()
	{
		Intent intent = new Intent(getApplicationContext(), ServiceGroupActivity.class);
		intent.putExtra("isNewService", true);
		startActivity(intent);
		overridePendingTransition(R.anim.model_open_in, R.anim.model_open_out);
	}

	private void deleteSelectedService()
	{
		// At least one service must remain
		if (listSelectedServices.size() >= serviceProvider.getServices().size())
		{
			// This branch runs when the selection covers the provider's whole list, for example 3
			// selected of 3. An OK-only dialog explains why and nothing is deleted. With 2 of 3
			// selected, the confirmation branch below runs instead.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The plural text is used for more than one selected service and the singular text for
			// exactly one.
			if (listSelectedServices.size() > 1)
			{
				builder.setMessage(R.string.service_cannot_delete_message_multiple);
			}
			else
			{
				builder.setMessage(R.string.service_cannot_delete_message_single);
			}

			builder.setPositiveButton(R.string.common_button_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.service_confirmation_delete_title);

			String message;
			if (listSelectedServices.size() > 1)
			{
				// For several services the count is formatted into the message. For one service
				// its name is formatted in.
				message = String.format(getString(R.string.service_confirmation_delete_message_all), listSelectedServices.size());
			}
			else
			{
				Service service = listSelectedServices.get(0);
				message = String.format(getString(R.string.service_confirmation_delete_message_one), service.name);
			}
			builder.setMessage(message);

			// One listener serves both buttons and branches on which button was pressed.
			DeleteConfirmationClickListener listener = new DeleteConfirmationClickListener();
			builder.setPositiveButton(R.string.common_button_yes, listener);
			builder.setNegativeButton(R.string.common_button_no, listener);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * This is an inner class, so it reads the activity's current listSelectedServices,
	 * contentFragment and serviceProvider at the moment of the click.
	 */
	class DeleteConfirmationClickListener
		implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case AlertDialog.BUTTON_POSITIVE:

					// The list is disabled before the deletes are issued. The fragment re-enables
					// it in its onServiceOperationComplete callback from the provider.
					contentFragment.enable(false);
					for (Service service : listSelectedServices)
					{
						serviceProvider.deleteService(service);
					}

					break;

				case AlertDialog.BUTTON_NEGATIVE:

					// On cancel, a warning toast names the single service, or uses a generic text
					// when several were selected.
					Log.e(TAG, "The user decided to NOT go thru with the delete action.");

					String message;
					if (listSelectedServices.size() > 1)
					{
						message = getString(R.string.service_toast_delete_cancelled_all);
					}
					else
					{
						Service service = listSelectedServices.get(0);
						message = String.format(getString(R.string.service_toast_delete_cancelled_one), service.name);
					}

					eldanoApp.toastWarning(message, Toast.LENGTH_LONG);

					break;
			}
		}
	}

	private void showFeedback()
	{
		// Tags the feedback with a UI path built from this activity's name plus the fragment's
		// toString and a fixed view-state text, then sends it through the feedback provider.
		FeedbackDialog.DialogListener listener = new FeedbackDialog.DialogListener()
		{
			public void onFeedbackGathered(Feedback feedback)
			{
				feedback.uiPath = "ServiceListActivity/" + contentFragment.toString();
				feedback.viewState = "Not available..";

				FeedbackProvider feedbackProvider = eldanoApp.getDataProvider().getFeedback();
				feedbackProvider.sendFeedback(feedback);
			}
		};

		// The dialog instance created in initializeUi is reused; its listener is replaced each
		// time before it is shown under the tag "feedback".
		dialogFeedback.setDialogListener(listener);
		dialogFeedback.show(getSupportFragmentManager(), "feedback");
	}

	private void showHelp()
	{
		// Opens the contextual help for the ServiceList topic.
		HelpActivity.startContextualHelpActivity(this, HelpProvider.ContextualHelp.ServiceList);
	}

}
