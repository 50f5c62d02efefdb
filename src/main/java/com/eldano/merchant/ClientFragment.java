/*
 * Shows one client through four sub-views held in a flipper: summary, read-only details, editable
 * details and appointment history. A camera activity counts as a fifth state. viewState decides
 * which view is on screen, the action bar title, which menu items show, and where home and back
 * lead. onViewStateChanged is the main path for switching views, and it gives the target view a
 * clone of currentClient. Edits go from the editable view through updateClient to the client
 * provider. The provider answers through listener callbacks registered from onResume to onPause,
 * and those callbacks merge data into currentClient, toast the outcome and move the view state.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.dal.ClientProvider;
import com.eldano.dal.ClientProviderEvents;
import com.eldano.merchant.camera.CameraClientActivity;
import com.eldano.merchant.clients.ClientEvents;
import com.eldano.merchant.clients.ClientView;
import com.eldano.merchant.clients.ViewDetailsRo;
import com.eldano.merchant.clients.ViewDetailsRw;
import com.eldano.merchant.clients.ViewHistory;
import com.eldano.merchant.clients.ViewSummary;
import com.eldano.model.Client;
import com.eldano.model.ClientResult;
import com.eldano.model.Profile;
import com.eldano.ui.EldanoFlipper;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Acts both as the listener for its sub-views (apply, state change, camera) and as the provider's
 * listener for client operation results.
 */
public class ClientFragment extends SherlockFragment implements ClientEvents.ViewListener, ClientProviderEvents.OperationListener
{
	// Debugging
	private static final String TAG = "ClientFragment";

	/**
	 * Each state carries an integer code from 0 to 4, in declaration order. Camera has no sub-view
	 * of its own.
	 */
	public enum ViewState {
		Summary( 0 ),
		DetailsRo( 1 ),
		DetailsRw( 2 ),
		History( 3 ),
		Camera( 4 );

		/**
		 * Filled once by the static block, mapping each code back to its constant.
		 */
		private static final SparseArray<ViewState> lookup = new SparseArray<ViewState>();
		static {
			for ( ViewState s : EnumSet.allOf( ViewState.class ) ) {
				lookup.put( s.getValue(), s );
			}
		}
		private int value;
		private ViewState( int Value ) {
			value = Value;
		}
		public int getValue() {
			return value;
		}
        /**
         * Codes outside Summary..Camera return null before the lookup, so 7 gives null while 2
         * gives DetailsRw.
         */
        public static ViewState fromInteger(int Value) {
        	if ( Value < Summary.getValue() || Value > Camera.getValue() )
        		return null;
        	return lookup.get( Value );
        }
	}
	
	/**
	 * Set in onAttach by casting the host, so the host activity must be an EldanoActivity or the
	 * cast throws.
	 */
	private EldanoActivity activity;
	private EldanoApp eldanoApp;
	private ClientProvider clientProvider;
	private Profile currentProfile;
	/**
	 * The fragment's own copy of the client; sub-views are handed clone() results rather than this
	 * instance.
	 */
	private Client currentClient;
	/**
	 * Chooses insert versus update when saving and the new/edit title, and is cleared only after a
	 * successful insert.
	 */
	private boolean isNewClient;

    // Flippers
	private View mainLayout;
	private EldanoFlipper flipperMain;
	
	/**
	 * Stays Summary when the fragment is created with no arguments bundle.
	 */
	private ViewState viewState = ViewState.Summary;
	private ViewSummary viewSummary;
	private ViewDetailsRo viewDetailsRo;
	private ViewDetailsRw viewDetailsRw;
	private ViewHistory viewHistory;
	
    // ActionBar
    private ActionBar actionBar;
    private MenuItem menuItemEdit;
    private MenuItem menuItemOptions;
    private MenuItem menuItemDelete;
	/**
	 * Set true on every resume and false once the camera is launched, so repeated requests before
	 * leaving start only one camera activity.
	 */
	private boolean canRequestCamera;

    // Listeners
    private ClientFragmentListener fragmentListener;
    
	/**
	 * Resolves the provider and the session profile here so every later lifecycle step can use
	 * them.
	 */
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		
		this.activity = (EldanoActivity)activity;
		eldanoApp = (EldanoApp)this.activity.getApplication();
		clientProvider = eldanoApp.getDataProvider().getClient();
		currentProfile = eldanoApp.getSession().getProfile();
	}

    @Override
	public void onCreate( Bundle savedState ) {
		super.onCreate( savedState );

        // Cached for onPrepareOptionsMenu, which reconfigures it on every menu pass.
        actionBar = getSherlockActivity().getSupportActionBar();
	}

	@Override
	@SuppressLint({"NewApi", "InflateParams"})
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Get the main layout that will contain the list and the stuff
		mainLayout = inflater.inflate( R.layout.client_activity, null );
		flipperMain = (EldanoFlipper)mainLayout.findViewById( R.id.client_flipper_main );
		// The flipper slides views with these animations when nextView or previousView is called.
		flipperMain.setInAnimation( activity.getApplicationContext(), R.anim.slide_right_in );
		flipperMain.setOutAnimation( activity.getApplicationContext(), R.anim.slide_right_out );

		// Init the views
		viewSummary = (ViewSummary)mainLayout.findViewById( R.id.view_summary );
		// Each sub-view is initialised with the activity before use. The read-only details view
		// gets no listener, so it raises no events to this fragment.
		viewSummary.init( activity );
		viewSummary.setViewListener( this );
		viewSummary.enableGAScreenTracking( "Client - Summary" );

		viewDetailsRo = (ViewDetailsRo)mainLayout.findViewById( R.id.view_details_disabled );
		viewDetailsRo.init( activity );
		viewDetailsRo.enableGAScreenTracking( "Client - Details View" );

		viewDetailsRw = (ViewDetailsRw)mainLayout.findViewById( R.id.view_details );
		viewDetailsRw.init( activity );
		viewDetailsRw.setViewListener( this );
		viewDetailsRw.enableGAScreenTracking( "Client - Details edit" );

		viewHistory = (ViewHistory)mainLayout.findViewById( R.id.view_history );
		viewHistory.init( activity );
		viewHistory.setViewListener( this );
		viewHistory.enableGAScreenTracking( "Client - Appointment History" );
		
		return mainLayout;
	}
	
	/**
	 * Two paths: after recreation the saved bundle wins, otherwise the fragment arguments or a
	 * fresh client are used. Either way the chosen view becomes the flipper's starting view.
	 */
	@Override
	public void onActivityCreated( Bundle savedState ) {
		super.onActivityCreated( savedState );
		ClientView view = null;
		if ( savedState != null ) {
			isNewClient = savedState.getBoolean( "isNewClient" );
			// A state saved while the camera was open comes back as Camera, and getViewFromState
			// maps it to the summary view.
			viewState = (ViewState)savedState.getSerializable( "viewState" );
			currentClient = (Client)savedState.getParcelable( "client" );
			view = getViewFromState( viewState );
			if ( view != null ) {
				view.init( activity );
				// On restore the view rebuilds itself from the bundle, so setClient is not called
				// on this path.
				view.onRestoreState( savedState );
			}
		}
		else {
			Bundle extras = getArguments();
			if ( extras == null ) {
				isNewClient = true;
			} else {
				isNewClient = extras.getBoolean( "isNewClient" );
				viewState = (ViewState)extras.getSerializable( "viewState" );
				currentClient = (Client)extras.getParcelable( "client" );
			}
			// Covers both a missing arguments bundle and arguments without a client.
			if ( currentClient == null ) {
				currentClient = new Client();
				// New clients start with this province preset (a short code, as the editor keeps it).
				currentClient.state = "QC";
			}
			view = getViewFromState( viewState );
			view.setClient( currentClient.clone() );
		}
		flipperMain.initView( view );
	}

	/**
	 * Writes the fragment's three keys, then lets the active view add its own entries to the same
	 * bundle. onActivityCreated reads them back in that order.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( outState != null ) {
			outState.putBoolean( "isNewClient", isNewClient );
			outState.putSerializable( "viewState", viewState );
			outState.putParcelable( "client", currentClient );
			ClientView view = getViewFromState( viewState );
			view.onSaveInstanceState( outState );
		}
	}

	/**
	 * Returns false for items it does not handle so they can be processed elsewhere in the menu
	 * chain.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean processedItem = true; // True by default

		switch ( item.getItemId() ) {
		
			// Home button
			case android.R.id.home :
				processMenuEventHome();
				break;
				
			// Edit button
			case R.id.item_edit :
				processMenuEventEdit();
				break;
				
			default :
				processedItem = false;
		}

		return processedItem;
	}
	
	/**
	 * Only looks up items already present in the menu; it inflates nothing itself.
	 */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		// Clean the keyboard
		activity.clearKeyboard();
		
		// Get the menu items
		menuItemEdit = menu.findItem( R.id.item_edit );
		menuItemOptions = menu.findItem( R.id.item_more_options );
		menuItemDelete = menu.findItem( R.id.item_delete );
		
		super.onCreateOptionsMenu( menu, inflater );
	}
	
	@Override
	public void onPrepareOptionsMenu( Menu menu ) {
		actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setDisplayShowTitleEnabled( true );
    	actionBar.setIcon( R.drawable.ic_clients );
        // Menu visibility by state: read-only details shows Edit only to admins, editing hides all
        // three, history shows Options, and everything else (Summary, Camera) shows Options and
        // Delete.
        switch ( viewState ) {
	    	case DetailsRo :
		    	actionBar.setTitle( R.string.client_title_edit_details );

				// We've got a read-only details view, so we need to clean the edit menu
	    		menuItemEdit.setVisible( currentProfile.isAdmin() );
	    		menuItemOptions.setVisible( false );
	    		menuItemDelete.setVisible( false );
        		break;

	    	case DetailsRw :
		    	if ( isNewClient )
		    		actionBar.setTitle( R.string.client_title_new );
		    	else
		    		actionBar.setTitle( R.string.client_title_edit );

	    		// We've got a read-write details view, so we need to clean the edit menu
	    		menuItemOptions.setVisible( false );
	    		menuItemEdit.setVisible( false );
	    		menuItemDelete.setVisible( false );
        		break;
        		
	    	case History :
	    		actionBar.setTitle( R.string.client_title_view_history );
		    	
        		menuItemEdit.setVisible( false );
        		menuItemOptions.setVisible( true );
        		menuItemDelete.setVisible( false );
	        	break;

	    	default :
        		actionBar.setTitle( R.string.client_title_edit_summary );
	    		
	        	// We've got a summary view, so we need to show some options
        		menuItemOptions.setVisible( true );
        		menuItemDelete.setVisible( true );
        		menuItemEdit.setVisible( false );
	        	break;
		}
	}
	
	/**
	 * Reports a screen view for whichever sub-view the current state maps to.
	 */
	@Override
    public void onStart() {
    	super.onStart();
    	ClientView currentView = getViewFromState( viewState );
		currentView.sendGAScreenEvent();
    }
	
	@Override
	public void onResume() {
        super.onResume();
        
        // Registered before any request below, so the appointment and image results reach this
        // fragment's callbacks.
        clientProvider.registerClientOperationListener( this );
        
        if ( isNewClient ) {
        	hideKeyboard();
        }
        else {
        	// Get the client's image
        	if ( currentClient.hasPicture() ) {
        		clientProvider.getClientImage( currentClient );
        	}
        	// Get the client's appointments
        	getSherlockActivity().setSupportProgressBarIndeterminateVisibility( true );
    		clientProvider.getClientAppointments( currentClient );
        }
        // Re-enabled here, which also covers returning from the camera activity.
        canRequestCamera = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Results delivered after this point are not applied by this fragment until it registers
		// again.
		clientProvider.unregisterClientOperationListener( this );
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Destroys each sub-view and drops references to the view hierarchy and action bar; the state
	 * fields survive until onDestroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if ( viewSummary != null ) {
			viewSummary.destroy();
			viewSummary = null;
		}
		if ( viewDetailsRw != null ) {
			viewDetailsRw.destroy();
			viewDetailsRw = null;
		}
		if ( viewDetailsRo != null ) {
			viewDetailsRo.destroy();
			viewDetailsRo = null;
		}
		if ( viewHistory != null ) {
			viewHistory.destroy();
			viewHistory = null;
		}
		actionBar = null;
		menuItemOptions = null;
		menuItemEdit = null;
		
		mainLayout = null;
		flipperMain = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
		activity = null;
		eldanoApp = null;
		clientProvider = null;
        currentProfile = null;
		currentClient = null;
		viewState = null;
	}
	
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        eldanoApp = null;
        currentProfile = null;        
        clientProvider = null;
    }
	
    
	@Override
	public void onClientListChanged( ArrayList<Client> Clients ) {
	}
	
	/**
	 * Applies only to the client on screen, matched by clientId. Merges into currentClient and
	 * refreshes only the summary view.
	 */
	@Override
	public void onClientAppointmentListChanged( Client client ) {
		if ( client.clientId == currentClient.clientId ) {
			currentClient.merge( client );
			viewSummary.setClient( currentClient );
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility( false );
		}
	}
	
	/**
	 * Results without a client or for another clientId are only logged, and the spinner is left
	 * untouched. Otherwise the outcome is toasted, the state moves on, and the spinner stops.
	 */
	@Override
	public void onClientOperationComplete( ClientResult Result ) {
		if ( Result.client == null ) {
			Log.e( TAG, "onClientOperationComplete: The result has an empty client, there is something wrong." );
		}
		else if ( Result.client.clientId != currentClient.clientId ) {
			Log.w( TAG, "onClientOperationComplete: We've received data about another client, which is weird... but ok.");
		}
		else {
    		switch ( Result.resultType ) {
				case Success :
					eldanoApp.toastSuccess( getString( R.string.client_toast_operation_success ), Toast.LENGTH_LONG );
	        		break;
							
				default :
					eldanoApp.toastFailure( getString( R.string.client_toast_operation_failure ), Toast.LENGTH_LONG );
					break;
    		}
    		switch ( Result.operationType ) {
    			case Insert :
    				if ( Result.resultType == ClientResult.ResultType.Success ) {
    			   		// Cleared before switching, so later saves update rather than insert and
    			   		// DetailsRo no longer finishes the fragment.
    			   		isNewClient = false;
    					onViewStateChanged( ViewState.Summary );
    				}
    				break;
    				
    			case Update :
    				// Edit goes back to read-only, and history goes back to summary. When
    				// updateClient already moved to DetailsRo, nothing changes here.
    				switch ( viewState ) {
    					case DetailsRw : onViewStateChanged( ViewState.DetailsRo ); break;
    					case History : onViewStateChanged( ViewState.Summary ); break;
    					default : break;
    				}
    				break;

    			default :
    				break;
    		}
    		
    		getSherlockActivity().setSupportProgressBarIndeterminateVisibility( false );
		}
	}

	/**
	 * Only RESULT_OK results are dispatched; extras stay null when no intent came back.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Make sure that the received result is going to be useful
        if ( resultCode == Activity.RESULT_OK ) {
        	Bundle extras = null;
        	if ( data != null ) {
        		extras = data.getExtras();
        	}

        	// Process the intent based on the request code
	        switch ( requestCode ) {
	        	case ClientActivity.REQUEST_CAMERA_ACTIVITY: // Camera request
	        		processCameraResult( extras );
	        		break;
	        		
	        	default : break; // Let's not do anything
	        }
        }

        // Log if the intent call didn't succeed
        else {
        	Log.e( TAG, "onActivityResult: The intent [" + requestCode + "] didn't succeed." );
        }
	}
	
	/**
	 * Sends a clone of the client under the "Client" key, which processCameraResult reads back.
	 * Setting viewState to Camera makes the menu and view lookup fall back to their summary
	 * defaults while the camera is up.
	 */
	@Override
	public void onCameraRequested() {
		if ( canRequestCamera ) {
			System.gc();
			Intent callCameraIntent = new Intent( activity, CameraClientActivity.class );
			callCameraIntent.putExtra( "Client", currentClient.clone() ); 
			startActivityForResult( callCameraIntent, ClientActivity.REQUEST_CAMERA_ACTIVITY );
			getActivity().overridePendingTransition( R.anim.model_open_in, R.anim.model_open_out );
			viewState = ViewState.Camera;
			canRequestCamera = false;
		}
	}
    
	/**
	 * The state is recorded and the menu invalidated first, so onPrepareOptionsMenu sees the new
	 * state. Summary, and read-only details reached from editing, animate backward with
	 * previousView; other moves animate forward.
	 */
	@Override
	public void onViewStateChanged( ViewState state ) {
		ViewState previousState = viewState;
		viewState = state;
    	getSherlockActivity().supportInvalidateOptionsMenu();
    	ClientView view = null;
    	switch ( state ) {
    		case Summary :
	    		view = getViewFromState( ViewState.Summary );
	    		flipperMain.previousView( view );
	    		break;
	    		
    		case DetailsRo :
    			// A new client has no read-only details to show, so the fragment is finished instead
    			if ( isNewClient ) {
    				if ( fragmentListener != null ) fragmentListener.onClientFragmentRequestFinish();
    				return; // To prevent calling setClient on a null object
    			}
		        else if ( previousState == ViewState.DetailsRw ) {
		    		view = getViewFromState( state );
		    		flipperMain.previousView( view );
		        }
		        else {
		    		view = getViewFromState( state );
		    		flipperMain.nextView( view );
		        }
	    		break;
	    		
    		case DetailsRw :
	    		view = getViewFromState( state );
	    		flipperMain.nextView( view );
	    		break;
	    		
    		case History :
	    		view = getViewFromState( state );
        		flipperMain.nextView( view );
    			break;
    			
    		// Reached for Camera; getViewFromState then returns the summary view, which is shown
    		// with setView.
    		default :
    			view = getViewFromState( state );
        		flipperMain.setView( view );
    			break;
    			
    	}
    	// Update the UI
    	view.setClient( currentClient.clone() );
    	getSherlockActivity().setSupportProgressBarIndeterminateVisibility( false );
	}

	
	// -------------------------------------------------------------------------------------------------------------
	//                                         Menu event processing 
	// -------------------------------------------------------------------------------------------------------------
    
	public void processMenuEventHome() {
		switch ( viewState ) {
			case History :
				processMenuEventHistoryDone();
				onViewStateChanged( ViewState.Summary );
				break;

			case DetailsRo :
				onViewStateChanged( ViewState.Summary );
				break;

			case DetailsRw :
				onViewStateChanged( ViewState.DetailsRo );
				break;
				
			default :
	    		if ( fragmentListener != null ) 
	        		this.fragmentListener.onClientFragmentRequestFinish();
				break;
		}
    }
    
	private void processCameraResult( Bundle extras ) {
        // The returned client replaces currentClient outright, and only the summary view is
        // refreshed.
        currentClient = (Client)extras.get( "Client" );
		viewSummary.setClient( currentClient );
	}
	
	/**
	 * Edit is only meaningful from read-only details, matching the menu that shows it only there.
	 */
	private void processMenuEventEdit() {
		if ( viewState != ViewState.DetailsRo ) {
			Log.e( TAG, "processMenuEventEdit: Impossible event as this menu item (" + R.id.item_edit + ") should not be shown." );
		}
		else
			onViewStateChanged( ViewState.DetailsRw );
	}

	/**
	 * Invalid data just logs and stays in the editor. Unchanged data returns to read-only with a
	 * warning; for a new client that finishes the fragment. Changed data becomes currentClient and
	 * is sent to the provider.
	 */
	private void updateClient() {
		if ( !viewDetailsRw.isValid() ) {
			Log.e( TAG, "processMenuEventDetailsDone: The details view contains invalid data and can't be saved." );
		}
		else {
			hideKeyboard();
			Client vrwClient = viewDetailsRw.getClient();
			if ( !currentClient.contentIsEqual( vrwClient ) ) {
				currentClient = vrwClient; 
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility( true );
				// An insert keeps the editor on screen until onClientOperationComplete moves to
				// Summary.
				if ( isNewClient )
					clientProvider.insertClient( currentClient );
				else {
					clientProvider.updateClient( currentClient );
	    			// onViewStateChanged turns the spinner off, so it is switched on again to
	    			// cover the pending update.
	    			onViewStateChanged( ViewState.DetailsRo );
	    			getSherlockActivity().setSupportProgressBarIndeterminateVisibility( true );
				}
			}
			else {
				onViewStateChanged( ViewState.DetailsRo );
				eldanoApp.toastWarning( getString( R.string.client_toast_operation_no_change ), Toast.LENGTH_LONG );
			}
		}
	}
	
	private void processMenuEventHistoryDone() {
	}
	
	/**
	 * Read-only details uses the home logic, the editor handles back itself, and other states
	 * defer to the activity.
	 */
	public void onBackPressed() {
		switch ( viewState ) {
			case DetailsRo :
				processMenuEventHome();
				break;
			case DetailsRw :
				viewDetailsRw.onBackPressed();
				break;
			default :
				getSherlockActivity().onBackPressed();
				break;
		}
	}
	
	
	// -------------------------------------------------------------------------------------------------------------
	//                                        View interface methods        
	// -------------------------------------------------------------------------------------------------------------

	@Override
	public void onApplyChanges() {
		// Only the editor saves; an apply from any other sub-view acts as back.
		switch ( viewState ) {
			case DetailsRw :
				updateClient();
				break;
			default :
				getSherlockActivity().onBackPressed();
				break;
		}
	}

	
	// -------------------------------------------------------------------------------------------------------------
	//                                         Accessors/Mutators     
	// -------------------------------------------------------------------------------------------------------------
	
    public void setClient( Client Client ) {
    	this.currentClient = Client;
    }

    public Client getClient() {
    	return this.currentClient;
    }

    public void setViewState( ViewState viewState ) {
		this.viewState = viewState;
	}
	
    public ViewState getViewState() {
    	return this.viewState;
    }
	
	
	// -------------------------------------------------------------------------------------------------------------
	//                                             Private methods        
	// -------------------------------------------------------------------------------------------------------------

    private ClientView getViewFromState( final ViewState viewState ) {
    	ClientView returnView = null;
    	switch ( viewState ) {
	    	case Summary :
	    		returnView = this.viewSummary;  
        		break;
	    	case DetailsRo :
	    		returnView = this.viewDetailsRo;
        		break;
	    	case DetailsRw :
	    		returnView = this.viewDetailsRw;
        		break;
	    	case History :
	    		returnView = this.viewHistory;
        		break;
	    	default :
	    		Log.e( TAG, "getViewFromState: Unknown state... Falling back to ViewSummary." );
	    		returnView = this.viewSummary;
		}
    	return returnView;
    }
    
	private void hideKeyboard() {
		Activity activity = getActivity();
		InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to use, so the keyboard is left as is.
		View view = activity.getCurrentFocus();
		if ( view != null ) {
			inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0 );
		}
	}
	

	
	// -------------------------------------------------------------------------------------------------------------
	//                                              Events        
	// -------------------------------------------------------------------------------------------------------------

    public interface ClientFragmentListener {
        void onClientFragmentRequestFinish();
    }
    
    public ClientFragmentListener getFragmentListener() {
		return fragmentListener;
	}

	public void setFragmentListener(ClientFragmentListener fragmentListener) {
		this.fragmentListener = fragmentListener;
	}
	
	public boolean isNewClient() {
		return isNewClient;
	}
}
