/*
 * Shows one Bill, read-only, inside a BillFragment. The bill comes from the intent extras. The
 * same extras bundle, with the view state added, becomes the fragment's arguments. Back presses in
 * the DetailsRo and Pay states go to the fragment. The fragment closes the activity through
 * onBillFragmentRequestFinish. The options menu offers a feedback dialog that records which
 * fragment and view state it was sent from.
 */
package com.eldano.merchant;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.eldano.dal.FeedbackProvider;
import com.eldano.model.Bill;
import com.eldano.model.Feedback;

/**
 * The activity contains a single {@link BillFragment}.
 */
public class BillActivity extends EldanoActivity implements BillFragment.BillFragmentListener {

	// Static
	private static final String TAG = "BillActivity";
	
	/** The bill to view or edit. */
    public static final String INTENT_BILL = "Bill";
	public static final String INTENT_ID = "idBill";
	/**
	 * Key under which this activity itself stores the fragment's initial ViewState in the
	 * arguments bundle.
	 */
	public static final String INTENT_STATE = "viewState";
	
	// Member variables
	private BillFragment contentFragment;

	/**
	 * Created in initializeUi; its listener is replaced each time showFeedback runs.
	 */
	private FeedbackDialog dialogFeedback;
	private String activityTitle;
	private boolean isExecutionReady;
	private Bill currentBill;	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Indeterminate progress window feature
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_activity);
		
		initializeData(savedInstanceState);
		// Runs second because it reads activityTitle, which initializeData sets.
		initializeUi(savedInstanceState);	
	}	
	
	private void initializeData(final Bundle savedInstanceState) {
		
		// Fragments
		contentFragment = new BillFragment();
		// The fragment adds its own menu items and reports completion back through this activity's
		// listener.
		contentFragment.setHasOptionsMenu(true);
		contentFragment.setFragmentListener(this);
		
		// Assume we're not yet ready
		isExecutionReady = false;
	
		// Get arguments
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// A start without extras, or without a Bill under INTENT_BILL, throws and stops the
			// activity from starting.
			throw new IllegalArgumentException("Must have Extras when starting the BillActivity.");
		} 
		
		// Bill
		isExecutionReady = true;
		this.currentBill = (Bill) extras.getParcelable(INTENT_BILL);
		
		if (currentBill == null) {
			throw new IllegalArgumentException("Must have a non-null Bill when starting the BillActivity.");
		}
		
		// Set title
		activityTitle = getString(R.string.user_title_view_bill);

		// Get the view state to be sent to the fragment.
		BillFragment.ViewState viewState = BillFragment.ViewState.DetailsRo;
		extras.putSerializable(INTENT_STATE, viewState);
		
		// Show the layout
		contentFragment.setArguments(extras);
		replaceContentView(contentFragment);
	}
    
 	private void initializeUi(final Bundle savedInstanceState) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);		
		actionBar.setTitle(activityTitle);

		dialogFeedback = new FeedbackDialog();
 		
 	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {		
		
		// Help and feedback are consumed here; any other id returns false so other handlers can
		// take it.
		boolean eventConsumed = true;
		switch (item.getItemId()) {
	       case R.id.item_help:
	    	   showHelp();
	    	   break;
	       case R.id.subitem_options_feedback:
	    	   showFeedback();
	    	   break;
	       default:
	    	   eventConsumed = false;
	    	   break;
		}
		
		return eventConsumed;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.bill, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();		
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Release references to the members.
		currentBill = null;
		contentFragment = null;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// In DetailsRo and Pay the fragment decides what back means through processMenuEventHome.
		// Other states use the default back behaviour with the slide transition.
		switch (contentFragment.getViewState()) {
			case DetailsRo:
			case Pay:
				contentFragment.processMenuEventHome();
				break;
			default:
				super.onBackPressed();
				overridePendingTransitionForBill();
				break;
		}
	}
	
	@Override
	public MenuState getMenuState() {
		return MenuState.UserAccount;
	}
	
	@Override
	public boolean isExecutionReady() {
		return isExecutionReady;
	}
	
	private void showFeedback() {
		// The listener is set again on every call. Submitted feedback is tagged with
		// "BillActivity/" plus the fragment's toString and its current view state name.
		dialogFeedback.setDialogListener(new FeedbackDialog.DialogListener() {
			@Override
			public void onFeedbackGathered(final Feedback feedback) {		
				
				// The Feedback UI Path is dynamically provided by the current fragment
				feedback.uiPath = "BillActivity/" + contentFragment.toString();
				feedback.viewState = contentFragment.getViewState().name();				
				
				// Submit feedback to the Feedback Provider.
				final EldanoApp app = (EldanoApp) getApplicationContext();
				final FeedbackProvider dataProvider = app.getDataProvider().getFeedback();
				
				dataProvider.sendFeedback(feedback);
			}
		});
		// Show the feedback dialog.
	    dialogFeedback.show(getSupportFragmentManager(), "feedback");		
	}
	
	/**
	 * Intentionally empty; the help item is consumed without showing anything.
	 */
	private void showHelp() {
		
		// This page does not show help content.		
	}
	
	public void overridePendingTransitionForBill() {
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onBillFragmentRequestFinish() {
		// Must finish the activity when the fragment is all done with the view/pay process.
		finish();
		overridePendingTransitionForBill();
	}
}
