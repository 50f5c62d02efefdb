/*
 * Lets the user take a photo, pick one from the gallery, or start from one loaded by Picasso from
 * getDataRemoteUrl, then pan, pinch-zoom and rotate it under a fixed crop frame and save the part
 * inside the frame as a JPEG. A ViewState value drives the on-screen message and progress bar
 * through setViewState, and the action bar or the contextual edit mode through
 * setMenuFromCurrentViewState; actions call the two in that order. Once the picture is changed or
 * modified the fragment enters EDITING, which starts an action mode, and closing that mode without
 * the cancel flag runs performActionDone, which crops, stores and passes the result to
 * actionDoneSuccessful. matrixCurrent holds pan and zoom, nRotateIndex the quarter turns added on
 * top in updateImageMatrix, and matrixSaved the matrix at the start of each gesture.
 * getDataRemoteUrl, actionDoneSuccessful and performActionEmptyOnData are protected hooks that, as
 * written here, return an empty URL or do nothing.
 */
package com.eldano.merchant.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.eldano.merchant.EldanoActivity;
import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.utils.FileStore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements ActionMode.Callback so the fragment itself builds and handles the contextual edit
 * mode that updateMenuForEditing starts.
 */
public class CameraFragment extends SherlockFragment implements ActionMode.Callback
{
	// Debug
	protected static String TAG = "CameraFragment";

	// Data
	protected EldanoActivity	activity;
	protected EldanoApp		eldanoApp;

	// Picasso
	private Picasso	picasso;
	
	// States
	protected enum ViewState { TRANSITION, VIEWING, EDITING, LOADING, SAVING }
	/**
	 * Chooses which progress bar and crop frame of the layout are used in onCreateView; PICTURE is
	 * used when the intent gives no type.
	 */
	public enum CameraType   { PICTURE, COVER }
	/**
	 * DRAG starts with one finger down, ZOOM once a second finger lands more than 5 pixels from
	 * the first, and NONE after any finger lifts.
	 */
	public enum MotionMode   { NONE, DRAG, ZOOM }
	/**
	 * Key of the intent extra read in onAttach; its value must be a serializable CameraType.
	 */
	public static final String  EXTRA_TYPE = "Type";
	protected CameraType        cameraType;
	private ViewState           viewState;
	/**
	 * True once a picture has been taken, picked or emptied; together with pictureHasBeenModified
	 * it decides between VIEWING and EDITING.
	 */
	private boolean             pictureHasBeenChanged;
	/**
	 * True after a touch or rotation inside the image; Reset clears it, and it alone decides
	 * whether Reset shows in the edit mode.
	 */
	private boolean             pictureHasBeenModified;
	private MotionMode          eMotionMode         = MotionMode.NONE;

	// Bitmap
	private Bitmap bmpImage = null;
	/**
	 * Index into the 0/90/180/270 degree tables used by updateImageMatrix and loadBitmapFromUrl;
	 * performActionRotate wraps it from 3 back to 0, so it never leaves 0 to 3.
	 */
	private int nRotateIndex = 0;			// 0 : Normal   90° clockwise - 1   180° clockwise - 2   270° clockwise - 3

	// Action Bar
	protected ActionBar actionBar;
	/**
	 * False until onCreateOptionsMenu has looked up the menu item fields;
	 * setMenuFromCurrentViewState does nothing before then, because the update methods call
	 * setVisible on those fields.
	 */
	private boolean actionBarReady;
	
	// Menu
	private MenuItem menuItemCamera;
	private MenuItem menuItemGallery;
	private MenuItem menuItemOptions;
	private MenuItem menuSubItemRotate;
	private MenuItem menuSubItemReset;
	private MenuItem menuSubItemEmpty;
	private MenuItem menuSubItemFeedback;
	private MenuItem menuSubItemHelp;
	
	// Views
	private View mainLayout;
	private TextView txtMessage                = null;
	private ImageView viewImage                = null;
	private ViewCropGradient viewCropGradient   = null;
	private ProgressBar progressImage;
	private View viewCrop;
	
	// UI manipulation
	private boolean actionModeCancelled;
	/**
	 * Non-null only while the edit mode is open; actionModeCancelled tells onDestroyActionMode to
	 * close it without saving and is reset after each close.
	 */
	private ActionMode actionModeEdit;
	
	// Matrices
	Matrix matrixCurrent=new Matrix();
	/**
	 * Snapshot taken at the start of a drag or pinch; each move rebuilds matrixCurrent from it, so
	 * movement is measured from the gesture start rather than added up event by event.
	 */
	Matrix matrixSaved=new Matrix();

	// Input
	PointF eventStartPoint = new PointF();
	PointF eventMidPoint = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom factor is the current spacing divided by it,
	 * so 200 pixels growing to 300 gives 1.5.
	 */
	float fPinchOldDistance = 1f;

	// Action definition constants
	private static final int INTENT_GALLERY = 100;
	/**
	 * Request codes passed to startActivityForResult and told apart again in onActivityResult.
	 */
	private static final int INTENT_CAMERA  = 101;
	
	// Camera constants
	private static final String IMAGE_CACHE_DIR 				= "images";
	private static final String OUTPUT_FILENAME_EDIT 			= "edit.jpg";
	private static final String OUTPUT_FILENAME_CAMERA 			= "camera.jpg";
	private static final String OUTPUT_FILENAME_STATE 			= "state.jpg";
	/**
	 * Used as inSampleSize when decoding, so each side is halved: a 4000x3000 photo decodes at
	 * 2000x1500, a quarter of the pixels.
	 */
	private static final int SCALE_FACTOR_DEFAULT = 2;
	/**
	 * Ratios this close to zero are replaced by 1 in calculateBitmapCropZoneMatrix, as happens
	 * when the crop view still has width or height 0.
	 */
	private static final float CAMERA_EPSILON = 0.0001f;
	
	// Utilities
	private FileStore fileStore = null;
	private String sCameraImagePath = "";
	private String sCameraImageUrl = "";
	private String sActivityImageUrl = "";
	private String sStateImageUrl = "";
	
	
	// ********************************************************************
	// * 					FRAGMENT LIFECYCLE MANAGEMENT					 *
	// ********************************************************************
	
	@Override
	public void onAttach(Activity _activity)
	{
		// Initialization
		super.onAttach(_activity);
		// The casts require the host activity to be an EldanoActivity and its application an
		// EldanoApp, or a ClassCastException is thrown.
		activity    	= (EldanoActivity)_activity;
		eldanoApp   		= (EldanoApp)activity.getApplication();
		picasso 		= Picasso.with(eldanoApp.getApplicationContext());
		
		// Retrieve data
		cameraType = (CameraType)activity.getIntent().getExtras().getSerializable(EXTRA_TYPE);
		// getExtras is dereferenced, so the launching intent must carry extras; only a missing
		// type value falls back to PICTURE.
		if (cameraType == null)
			cameraType = CameraType.PICTURE;
		
        // The store is disposed in both onDestroy and onDetach; whichever runs first disposes it
        // and nulls the field, so the other skips it.
        fileStore = new FileStore(activity);
        fileStore.initialize();
        // The camera capture, the saved crop and the kept state each use one fixed file name in
        // this folder, so every new capture or save replaces the previous one.
        sCameraImagePath = fileStore.getExternalPath(FileStore.DataType.CACHE) + File.separator + IMAGE_CACHE_DIR;
		sCameraImageUrl = sCameraImagePath + File.separator + OUTPUT_FILENAME_CAMERA;
		sActivityImageUrl = sCameraImagePath + File.separator + OUTPUT_FILENAME_EDIT;
		sStateImageUrl = sCameraImagePath + File.separator + OUTPUT_FILENAME_STATE;
	}


	@Override
	public void onCreate(Bundle _savedInstanceState)
	{
		// A saved type, when present, replaces the one read from the intent in onAttach.
		super.onCreate(_savedInstanceState);

		// Recover during startup
        if (_savedInstanceState != null)
			cameraType = (CameraType)_savedInstanceState.getSerializable("cameraType");
        
        // Members initialization
        this.setRetainInstance(true);
        
		// Creation/cleanup of appropriate folders
		File dirImage = new File(sCameraImagePath);
        if (dirImage.isDirectory())
        {
    		dirImage.delete();
        }
        // Runs after the attempted delete, so the folder exists before any capture, crop or state
        // file is written into it.
        dirImage.mkdirs();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		// Recover during orientation change
        if (_savedInstanceState != null)
		{
			// A retained instance still holds its picture; else it comes back from its file.
			if ((bmpImage == null) && _savedInstanceState.getBoolean("bmpImage"))
				bmpImage			= BitmapFactory.decodeFile(sStateImageUrl);
			// These restored flags and rotation are what the display code further down uses to
			// pick VIEWING or EDITING and to redraw the picture.
			nRotateIndex			= _savedInstanceState.getInt("nRotateIndex");
			pictureHasBeenChanged	= _savedInstanceState.getBoolean("pictureHasBeenChanged");
			pictureHasBeenModified	= _savedInstanceState.getBoolean("pictureHasBeenModified");
			float[] vMatrixCurrent 	= _savedInstanceState.getFloatArray("matrixCurrent");
			// The nine values stored by onSaveInstanceState bring back pan and zoom; rotation
			// comes back separately through nRotateIndex.
			matrixCurrent.setValues(vMatrixCurrent);
		}
        
		// Inflate the layout to use as dialog or embedded fragment
		mainLayout = _inflater.inflate(R.layout.activity_camera, null);
		
        // Initialize the action bar.
        actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD); 
        	
        // initialize the menu specifics
        actionBarReady    = false;
		// With actionBarReady false the setMenuFromCurrentViewState calls below do nothing until
		// onCreateOptionsMenu runs again; an old mode reference is dropped, not finished.
		actionModeEdit    = null;
		actionModeCancelled = false;
        
        // Initialize local variables
        txtMessage = (TextView)mainLayout.findViewById(R.id.txt_message);
        viewImage  = (ImageView)mainLayout.findViewById(R.id.iv_camera);
        // MATRIX scale type makes the view draw through setImageMatrix, which the fit, drag, zoom
        // and rotation code all rely on.
        viewImage.setScaleType(ImageView.ScaleType.MATRIX);
        
        // Initialize locals for different types of fragments
		switch (cameraType)
		{
			case PICTURE:
				progressImage = (ProgressBar)mainLayout.findViewById(R.id.camera_progress_picture);
				viewCrop = mainLayout.findViewById(R.id.view_crop_picture);
				break;
				
			case COVER:
				progressImage = (ProgressBar)mainLayout.findViewById(R.id.camera_progress_cover);
				viewCrop = mainLayout.findViewById(R.id.view_crop_cover);
				break;
				
			default:
				Log.w(TAG, "onCreateView : unspecified camera type");
				return null;
		}
        
		// Make crop zone visible.
		viewCrop.setVisibility(View.VISIBLE);
		
		// Tell the viewCropGradient overlay about the crop area.
		viewCropGradient = (ViewCropGradient)mainLayout.findViewById(R.id.view_crop_gradient);
		viewCropGradient.setRelativeView(viewCrop);
		
        // Initialize the camera according to information from the previous session
		if (bmpImage == null)
		{
			// No bitmap in variable.  check remote URL.
			pictureHasBeenChanged     = false;
			pictureHasBeenModified  = false;

			// The base method returns an empty string, which takes the no-image branch and shows
			// VIEWING with no picture.
			final String url = getDataRemoteUrl();
			if (!url.equals(""))
			{
				// Existing image, load it
				setViewState(ViewState.LOADING);
				
				// Posted to viewCrop so it runs later on the UI thread, after onCreateView has
				// returned; onSuccess reads viewCrop's size to fit the picture.
				Runnable loadTask = new Runnable()
				{
					@Override
	        		public void run()
	        		{
						// Cancels any earlier request on this view so only the latest load fills
						// it and calls back.
						picasso.cancelRequest(viewImage);
						picasso.load(url).into(viewImage, new Callback()
						{
							@Override
							public void onError()
							{
								// picasso is nulled in onDetach and onDestroy, so a callback
								// arriving after the fragment has gone does nothing.
								if (picasso != null)
								{
									setViewState(ViewState.VIEWING);
									setMenuFromCurrentViewState();
								}
							}

							@Override
							public void onSuccess()
							{
								if (picasso != null)
								{
									// The bitmap Picasso placed in the view becomes the editable
									// picture; the drawable is expected to be a BitmapDrawable.
									bmpImage = ((BitmapDrawable)viewImage.getDrawable()).getBitmap();
						        	// Fits the picture into the crop frame; matrixSaved starts
						        	// equal so the first gesture begins from this fit.
						        	matrixCurrent = calculateBitmapCropZoneMatrix(bmpImage, viewCrop);
						        	matrixSaved.set(matrixCurrent);
						        	viewImage.setImageMatrix(matrixCurrent);
									
									// Both flags were cleared before the load was posted, so this
									// lands in VIEWING unless a picture action ran while loading.
									if ((pictureHasBeenChanged == false) && (pictureHasBeenModified == false))
										setViewState(ViewState.VIEWING);
						    		else
						    			setViewState(ViewState.EDITING);
									
									setMenuFromCurrentViewState();
								}
							}
						});
	        		}
				};
				// The 100 ms delay runs the load after the current message queue pass rather than
				// during view creation.
				viewCrop.postDelayed(loadTask, 100);
			}
			else
			{
				// No existing image
				setViewState(ViewState.VIEWING);
			}
		}
		else
		{
			// Bitmap is defined in variable, display it.
			viewImage.setImageBitmap(bmpImage);
			// A retained or restored picture is redrawn with matrixCurrent plus the saved
			// rotation.
			updateImageMatrix();

			if ((pictureHasBeenChanged == false) && (pictureHasBeenModified == false))
				setViewState(ViewState.VIEWING);
    		else
    			setViewState(ViewState.EDITING);
		}
		
		// Update the options menu
		setMenuFromCurrentViewState();
		
		return mainLayout;
	}


	@Override
	public void onActivityCreated(Bundle _savedInstanceState)
	{
		super.onActivityCreated(_savedInstanceState);
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sometimes a transition can occur while the fragment is paused / stopped.
		// Make sure state is valid when back online.
		if (viewState == ViewState.TRANSITION)
		{
			// TRANSITION is set before launching the camera or gallery; a cancelled result or a
			// failed decode leaves it in place, so this is where the fragment leaves it.
			if ((pictureHasBeenChanged == false) && (pictureHasBeenModified == false))
				setViewState(ViewState.VIEWING);
    		else
    			setViewState(ViewState.EDITING);
			
			setMenuFromCurrentViewState();
		}
	}


	@Override
	public void onPause()
	{
		super.onPause();
	}


	@Override
	public void onStop()
	{
		super.onStop();
	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// setRetainInstance keeps this object across re-creation, so references to the old views
		// are dropped here and onCreateView finds fresh ones.
		mainLayout = null;
		actionBar = null;
		actionModeEdit = null;
		
		txtMessage	     = null;
		viewImage	     = null;
		viewCropGradient = null;
		progressImage	 = null;
		viewCrop	 = null;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Member variables
		activity					= null;
		eldanoApp 					= null;
		picasso						= null;
		viewState					= null;
		matrixCurrent				= null;
		matrixSaved					= null;
		eventStartPoint				= null;
		eventMidPoint				= null;
		// Disposes the store here so onDetach, which runs after, finds the field null and skips
		// it.
		if (fileStore != null)
			fileStore.dispose();
		fileStore					= null;
		bmpImage					= null;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// Initialization
		activity   	= null;
		eldanoApp 	= null;
		picasso		= null;
		
		if (fileStore != null)
		{
			fileStore.dispose();
			fileStore = null;
		}
	}


	// ********************************************************************
	// * 						ACTIVITY MANAGEMENT							 *
	// ********************************************************************
	
	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		Log.i(TAG, "onActivityResult");
		if(_resultCode != Activity.RESULT_OK)
		{
			Log.w(TAG, "onActivityResult: The intent [" + _requestCode + "] didn't succeed or got cancelled.");
		}
		else
		{
			// Only OK results reach this switch; the codes come from performActionCamera and
			// performActionGallery.
			switch(_requestCode)
			{
				case INTENT_GALLERY:
					processGalleryResult(_data);
					break;
					
				case INTENT_CAMERA:
					processCameraResult();
					break;
					
				default:
					super.onActivityResult(_requestCode, _resultCode, _data);
					break;
			}
		}
	}


	/**
	 * Returns true during TRANSITION or SAVING and false otherwise; in the other states an open
	 * edit mode is first closed with the cancel flag set, so onDestroyActionMode skips
	 * performActionDone and nothing is saved.
	 */
	public boolean onBackPressed()
	{
		// Back button manipulation
		boolean result = true;
		
		if ((viewState == ViewState.TRANSITION) || (viewState == ViewState.SAVING))
		{
			// Should never be in a transition or saving.
			result = true;
		}
		else
		{
			// Verify if mode is currently being edited.
			if (actionModeEdit != null)
			{
				// Tell to the onDestroyActionMode call back we want to cancel.
				actionModeCancelled = true;
				actionModeEdit.finish();
			}
			
			result = false;
		}
		
		return result;
	}


	// ********************************************************************
	// * 						ANDROID OVERRIDES							 *
	// ********************************************************************
    
	@Override
    public void onSaveInstanceState (Bundle _outState)
	{
		super.onSaveInstanceState(_outState);
	
		if (_outState != null)
		{
			// The type is stored so onCreate can restore it over the intent's value.
			_outState.putSerializable("cameraType", cameraType);
			// A photo is too large for the saved state, so the picture is kept in a file.
			_outState.putBoolean("bmpImage", (bmpImage != null) && storeCroppedImage(bmpImage, sStateImageUrl));
			// Saved alongside the picture file so onCreateView can redraw the same rotation.
			_outState.putInt("nRotateIndex", nRotateIndex);
			_outState.putBoolean("pictureHasBeenChanged", pictureHasBeenChanged);
			_outState.putBoolean("pictureHasBeenModified", pictureHasBeenModified);
			
			// Matrix values go in as a nine-float array and come back through setValues in
			// onCreateView.
			float[] vMatrixCurrent = new float[9];
			matrixCurrent.getValues(vMatrixCurrent);
			_outState.putFloatArray("matrixCurrent", vMatrixCurrent);
		}
	}


    // ********************************************************************
	// * 							MENU MANAGEMENT							 *
	// ********************************************************************

	// Action Bar
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item)
	{
		boolean eventHandled = true;
		
		switch (_item.getItemId())
		{
			// Return to parent
            case android.R.id.home:
    			processMenuEventHome();
    			break;
    			
    		// Camera
    		case R.id.item_camera:
    			performActionCamera();
    			break;
    			
    		// Gallery
            case R.id.item_gallery:
            	performActionGallery();
            	break;
            
            // Rotate
            case R.id.subitem_rotate:
            	performActionRotate();
            	break;
            	
            // Reset
            case R.id.subitem_reset:
            	performActionReset();
            	break;
            	
            // Empty
            case R.id.subitem_empty:
            	performActionEmpty();
            	break;
    			
            default:
            	// Ids not handled here, including feedback and help, go to the superclass.
            	eventHandled = super.onOptionsItemSelected(_item);
            	break;
		}
		
		return eventHandled;
	}
	
	
	@Override
    public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater)
    {
		// findItem returns null for ids missing from the menu, and the update methods call
		// setVisible on every one of these fields, so the options menu must contain all eight ids.
		menuItemCamera		= _menu.findItem(R.id.item_camera);
		menuItemGallery		= _menu.findItem(R.id.item_gallery);
		menuItemOptions		= _menu.findItem(R.id.item_more_options);
		
		menuSubItemRotate	= _menu.findItem(R.id.subitem_rotate);
		menuSubItemReset	= _menu.findItem(R.id.subitem_reset);
		menuSubItemEmpty	= _menu.findItem(R.id.subitem_empty);
		
		menuSubItemFeedback	= _menu.findItem(R.id.subitem_options_feedback);
		menuSubItemHelp	 	= _menu.findItem(R.id.item_help);
		
		// Options menu has been created, start to use it.
		actionBarReady = true;
		
        super.onCreateOptionsMenu(_menu, _inflater);
    }
	
	
	@Override
	public void onPrepareOptionsMenu(Menu _menu)
	{
		// Visibility is recomputed each time the menu is prepared, so it follows the current view
		// state.
		setMenuFromCurrentViewState();
		super.onPrepareOptionsMenu(_menu);
	}
	
	
	// Contextual Menu
	
	@Override
    public boolean onCreateActionMode(ActionMode _mode, Menu _menu)
    {
        MenuInflater inflater = _mode.getMenuInflater();
        // The edit mode inflates the same menu resource, so onActionItemClicked sees the same item
        // ids as the options menu.
        inflater.inflate(R.menu.camera, _menu);
        return true;
    }
	
	
	@Override
    public boolean onPrepareActionMode(ActionMode _mode, Menu _menu)
    {
        return false; // Return false if nothing is done
    }
	
	
	private void updateMenuForTransition()
	{
		// Action bar properties.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// Main menu elements.
		menuItemCamera.setVisible(false);
		menuItemGallery.setVisible(false);
		menuItemOptions.setVisible(false);
		
		// Picture menu elements.
		menuSubItemRotate.setVisible(false);
		menuSubItemReset.setVisible(false);
		menuSubItemEmpty.setVisible(false);
		
		// Options menu elements.
		menuSubItemFeedback.setVisible(false);
		menuSubItemHelp.setVisible(false);
	}
	
	
	private void updateMenuForViewing()
	{
		// Action bar properties.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.title_activity_camera));
		
		// Main menu elements.
		menuItemCamera.setVisible(true);
		menuItemGallery.setVisible(true);
		menuItemOptions.setVisible(true);
		
		// Picture menu elements.
		menuSubItemRotate.setVisible(canRotate());
		// Reset stays hidden because VIEWING means nothing has been modified yet.
		menuSubItemReset.setVisible(false);
		menuSubItemEmpty.setVisible(canEmpty());
		
		// Options menu elements.
		menuSubItemFeedback.setVisible(true);
		menuSubItemHelp.setVisible(false);
	}
	
	
	private void updateMenuForEditing()
	{
		// Setup cancelable modes if enabled.
		if (actionModeEdit == null)
		{
			// startActionMode calls onCreateActionMode on this fragment, so the items looked up
			// below exist; the mode is started once and reused while EDITING lasts.
			actionModeEdit = activity.startActionMode(this);
			actionModeEdit.setTitle("");
		}
		
		// Picture menu elements.
		actionModeEdit.getMenu().findItem(R.id.subitem_rotate).setVisible(canRotate());
		actionModeEdit.getMenu().findItem(R.id.subitem_reset).setVisible(canReset());
		actionModeEdit.getMenu().findItem(R.id.subitem_empty).setVisible(canEmpty());
	}
	
	
	private void updateMenuForLoading()
	{
		// Action bar properties.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.title_activity_camera));
		
		// Main menu elements.
		menuItemCamera.setVisible(true);
		menuItemGallery.setVisible(true);
		menuItemOptions.setVisible(true);
		
		// Picture menu elements.
		menuSubItemRotate.setVisible(false);
		menuSubItemReset.setVisible(false);
		menuSubItemEmpty.setVisible(false);
		
		// Options menu elements.
		menuSubItemFeedback.setVisible(true);
		menuSubItemHelp.setVisible(false);
	}
	
	
	private void updateMenuForSaving()
	{
		// Action bar properties.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.title_activity_camera));
		
		// Main menu elements.
		menuItemCamera.setVisible(false);
		menuItemGallery.setVisible(false);
		menuItemOptions.setVisible(false);
		
		// Picture menu elements.
		menuSubItemRotate.setVisible(false);
		menuSubItemReset.setVisible(false);
		menuSubItemEmpty.setVisible(false);
		
		// Options menu elements.
		menuSubItemFeedback.setVisible(false);
		menuSubItemHelp.setVisible(false);
	}
	
	
	/**
	 * Works only after onCreateOptionsMenu has set actionBarReady; before that the state is stored
	 * but the menu is left as is.
	 */
	protected void setMenuFromCurrentViewState()
	{
		// Must verify if the action bar is ready to manage it.
		if (actionBarReady == true)
		{
			// Cancel editing mode if needed
			if ((actionModeEdit != null) && (viewState != ViewState.EDITING))
			{
				actionModeCancelled = true;		// Skip saving on destroy
				// Finishing calls onDestroyActionMode, which sees the flag, skips saving, clears
				// actionModeEdit and resets the flag.
				actionModeEdit.finish();
			}
		
			// Separate the functionality per view state
	        switch (viewState)
	        {
		        case TRANSITION:
		        	updateMenuForTransition();
					break;
		        	
		        case VIEWING:
		        	updateMenuForViewing();
	            	break;
	        		
	        	case EDITING:
	        		updateMenuForEditing();
	        		break;
	        		
	        	case LOADING:
	        		updateMenuForLoading();
	        		break;
	        	
	        	case SAVING:
	        		updateMenuForSaving();
	        		break;
	        		
	    		default:
	    			Log.e(TAG, "setMenuFromViewState: Invalid state provided.");
	        }
		}
	}
	
	
	// ********************************************************************
	// * 						STATE MANAGEMENT							 *
	// ********************************************************************
    
	private void updateUiForTransition()
	{
		txtMessage.setText("");
		progressImage.setVisibility(View.GONE);
	}
	
	
	private void updateUiForViewing()
	{
		txtMessage.setText(getString(R.string.txt_select_picture));
		progressImage.setVisibility(View.GONE);
	}
	
	
	private void updateUiForEditing()
	{
		txtMessage.setText(getString(R.string.txt_edit_picture));
		progressImage.setVisibility(View.GONE);
	}
	
	
	private void updateUiForLoading()
	{
		txtMessage.setText("");
		progressImage.setVisibility(View.VISIBLE);
	}
	
	
	private void updateUiForSaving()
	{
		txtMessage.setText("");
		progressImage.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Stores the state before touching the views, so menu code run afterwards sees the new value;
	 * it needs txtMessage and progressImage from onCreateView.
	 */
	protected void setViewState(ViewState _viewState)
	{
		// Set the new state.
		viewState = _viewState;
		
		// Separate the functionality per view state
        switch (_viewState)
        {
	        case TRANSITION:
	        	updateUiForTransition();
				break;
	        	
	        case VIEWING:
	        	updateUiForViewing();
            	break;
        		
        	case EDITING:
        		updateUiForEditing();
        		break;
        		
        	case LOADING:
        		updateUiForLoading();
        		break;
        	
        	case SAVING:
        		updateUiForSaving();
        		break;
        		
    		default:
    			Log.e(TAG, "setViewState: Invalid state provided.");
        }
	}
	
	
	public ViewState getViewState()
	{
		return viewState;
	}
	
	
	/**
	 * Returns true only when a picture is shown, the state allows input and the event falls inside
	 * the image view's visible area.
	 */
	public boolean onTouchEvent(MotionEvent _motionEvent)
	{
		// Manage the possible events.
		boolean result = false;
		
		if ((viewState == ViewState.TRANSITION) || (viewState == ViewState.LOADING) || (viewState == ViewState.SAVING) || (bmpImage == null))
		{
			// No action during transition, loading and saving, or without a picture.
			result = false;
		}
		else
		{
			// Was the motion event on the image view?
		    Rect visibleRect = new Rect();
		    // The event coordinates are tested against the image view's visible rectangle in its
		    // own coordinates.
		    viewImage.getLocalVisibleRect(visibleRect);
		    if (visibleRect.contains((int)_motionEvent.getX(), (int)_motionEvent.getY()))
		    {
		    	int nAction = _motionEvent.getAction();
		    	
				// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
				// whichever finger changed.
				switch (nAction & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
			    		Log.d(TAG, "onTouchEvent:MotionEvent.ACTION_DOWN");
						// The drag is measured from this matrix and this point, so each move
						// replaces rather than adds to the last.
						matrixSaved.set(matrixCurrent);
						eventStartPoint.set(_motionEvent.getX(), _motionEvent.getY());
						eMotionMode = MotionMode.DRAG;
						break;

					case MotionEvent.ACTION_UP:
					// Lifting any finger ends the gesture; a remaining finger's moves do nothing
					// until a new ACTION_DOWN.
					case MotionEvent.ACTION_POINTER_UP:
			    		Log.d(TAG, "onTouchEvent:MotionEvent.ACTION_UP || ACTION_POINTER_UP");
			    		Log.d(TAG, "mode = NONE");
						eMotionMode = MotionMode.NONE;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
			    		Log.d(TAG, "onTouchEvent:MotionEvent.ACTION_POINTER_DOWN");
						// Spacing of 5 pixels or less is ignored so the zoom factor never divides
						// by a near-zero distance.
						fPinchOldDistance = calculateSpacing(_motionEvent);
						
						if (fPinchOldDistance > 5f)
						{
							matrixSaved.set(matrixCurrent);
							// The midpoint is fixed for the whole pinch and used as the scale
							// pivot.
							eventMidPoint = calculateMidPoint(_motionEvent);
				    		Log.d(TAG, "mode = NONE");
							eMotionMode = MotionMode.ZOOM;
						}
						break;

					case MotionEvent.ACTION_MOVE:
			    		Log.d(TAG, "onTouchEvent:MotionEvent.ACTION_MOVE");
			    		
						if (eMotionMode == MotionMode.DRAG)
						{
							// Calculate difference since finger of the screen at beginning of the drag sequence
							matrixCurrent.set(matrixSaved);
							
							// Offset from the touch start: from (100,100) to (130,90) gives a
							// translation of (30,-10) on the saved matrix.
							float diffX = _motionEvent.getX() - eventStartPoint.x;
							float diffY = _motionEvent.getY() - eventStartPoint.y;
							
							matrixCurrent.postTranslate(diffX, diffY);
						}
						else if (eMotionMode == MotionMode.ZOOM)
						{
							float fPinchNewDistance = calculateSpacing(_motionEvent);
							if (fPinchNewDistance > 5f)
							{
								matrixCurrent.set(matrixSaved);
								// Spacing growing from 200 to 300 gives 1.5, applied around the
								// pinch midpoint on top of the saved matrix.
								float fScale = (fPinchNewDistance / fPinchOldDistance);
								float[] mvals=new float[9];
								matrixCurrent.getValues(mvals);
								matrixCurrent.postScale(fScale, fScale, eventMidPoint.x, eventMidPoint.y);
							}
						}
						
						break;
				}			
				
				// Apply the changes.
				updateImageMatrix();
				
				// Record the change.
				pictureHasBeenModified = true;
				
				// Refresh the menu.
				setViewState(ViewState.EDITING);
				// Any event inside the view reaches this point, even a plain tap, so a touch alone
				// marks the picture modified and opens the edit mode.
				setMenuFromCurrentViewState();
			
				// Notify the caller the event has been consumed.
				result = true;
		    }
		}
		
		return result;
	}
    
    
    // ********************************************************************
 	// * 								ACTIONS								 *
 	// ********************************************************************
	
	public void processMenuEventHome()
    {
		// Up is ignored while switching or saving and once the activity has been detached.
		if ((viewState != ViewState.TRANSITION) && (viewState != ViewState.SAVING) && (activity != null))
		{
			activity.onBackPressed();
		}
    }
	
	
	// Done Action
	
	private void performActionDone()
	{
		// Change view state
		setViewState(ViewState.SAVING);
		// Runs from onDestroyActionMode, so the edit mode is already closing when SAVING is set
		// here.
		setMenuFromCurrentViewState();
		
		// With no picture, after Empty, null is passed on so the removal can still be completed.
		if (bmpImage == null)
		{
			actionDoneSuccessful(null);
		}
		else
		{
			// Save the changes
			viewImage.buildDrawingCache();
			// The drawing cache holds the view as drawn, with pan, zoom and rotation, so the crop
			// takes what the user sees rather than the raw bitmap.
			Bitmap bmpFinal = viewImage.getDrawingCache();
			Bitmap bmpCropped = cropPictureToTextView(bmpFinal, viewCrop);
			if (!storeCroppedImage(bmpCropped, sActivityImageUrl))
			{
				// Invalid image.
				Log.e(TAG, "performActionDone: The cropped image couldn't be stored.");
				Intent intentResult = new Intent();
				// A failed store ends the host activity with RESULT_CANCELED.
				activity.setResult(Activity.RESULT_CANCELED, intentResult);
				activity.finish();
			}
			else
			{
				File f = new File(sActivityImageUrl);
				if (!f.exists())
				{
					Log.e(TAG, "performActionDone: The camera couldn't save a valid file on the local storage.");
					Intent intentResult = new Intent();
					activity.setResult(Activity.RESULT_CANCELED, intentResult);
					activity.finish();
				}
				else
				{
					actionDoneSuccessful(bmpCropped);
				}
			}
		}
	}
	
	
	/**
	 * Receives the cropped bitmap, or null after Empty; the file at the edit path holds the same
	 * crop.
	 */
	protected void actionDoneSuccessful(Bitmap bmp)
	{
		
	}
	
	
	// Camera Action
	
    private void performActionCamera()
    {
		try
		{
			// Set the view to the transition state to disable the button.
			setViewState(ViewState.TRANSITION);
			// TRANSITION hides every menu item, so the camera cannot be launched twice while it is
			// open.
			setMenuFromCurrentViewState();
			
			// Create the intent.
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera app write the full photo to this fixed file, which
			// processCameraResult decodes.
			File fileImage = FileStore.createFile(sCameraImageUrl);
			if (fileImage != null)
			{
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileImage));
				startActivityForResult(intent, INTENT_CAMERA);
			}
			else
			{
				Log.e(TAG, "performActionCamera: File (" + sCameraImageUrl + ") couldn't be created.");
				// On failure the state goes back to EDITING or VIEWING from the two flags, as
				// onResume would choose.
				setViewState((pictureHasBeenChanged || pictureHasBeenModified) ? ViewState.EDITING : ViewState.VIEWING);
				setMenuFromCurrentViewState();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "performActionCamera: An error happened launching the camera.");
			e.printStackTrace();
			setViewState((pictureHasBeenChanged || pictureHasBeenModified) ? ViewState.EDITING : ViewState.VIEWING);
			setMenuFromCurrentViewState();
		}
    }


	
	// Gallery Action
	
    private void performActionGallery()
    {
		setViewState(ViewState.TRANSITION);
		setMenuFromCurrentViewState();
		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// EXTRA_LOCAL_ONLY asks the picker for content already on the device.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		// The result arrives in onActivityResult with INTENT_GALLERY.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.txt_gallery_select_pic)), INTENT_GALLERY);
    }
    
    
    // Rotation action
    
    private void performActionRotate()
    {
    	// Each call adds a quarter turn clockwise, going 0,1,2,3 and back to 0; pan and zoom in
    	// matrixCurrent are left untouched.
    	if((nRotateIndex+1) > 3)
    		nRotateIndex = 0;
    	else
    		++nRotateIndex;
    	
		updateImageMatrix();

		// Record that a change has occurred.
		pictureHasBeenModified = true;
		
		// Refresh the menu.
		setViewState(ViewState.EDITING);
		setMenuFromCurrentViewState();
    }
    
    
    // Reset action
    
    private void performActionReset()
    {
		// Calculate new matrix.
    	matrixCurrent = calculateBitmapCropZoneMatrix(bmpImage, viewCrop);
		matrixSaved.set(matrixCurrent);
		viewImage.setImageMatrix(matrixCurrent);
		nRotateIndex = 0;
		
		// Record the change.
		pictureHasBeenModified = false;
		
		// Refresh the menu.
		if (pictureHasBeenChanged == true)
		{
			// A new picture still needs saving, so EDITING stays even with modifications undone.
			setViewState(ViewState.EDITING);
    		setMenuFromCurrentViewState();
    	}
		else
		{
			setViewState(ViewState.VIEWING);
    		setMenuFromCurrentViewState();
    	}
    }
    
    
    // Empty action
    
    private void performActionEmpty()
    {
		viewImage.setImageBitmap(null);
		bmpImage = null;
		nRotateIndex = 0;
		
		// Called after the local picture is cleared, so the hook sees bmpImage as null.
		performActionEmptyOnData();
		
		// Record the change.
		pictureHasBeenChanged = true;
		pictureHasBeenModified = false;
		
		// Refresh the menu.
		setViewState(ViewState.EDITING);
    	setMenuFromCurrentViewState();
    }
    
    
    protected void performActionEmptyOnData()
    {
    	
    }
    
    
    // ********************************************************************
   	// * 							INTENTS PROCESSING						 *
   	// ********************************************************************
    
    
    private void processCameraResult()
    {
    	// Read the picture from local file.
    	if (loadBitmapFromUrl(sCameraImageUrl))
    	{
			// Calculate new matrix.
			matrixCurrent = calculateBitmapCropZoneMatrix(bmpImage, viewCrop);
			// The saved matrix starts equal to the fit, so the first drag or pinch begins from it.
			matrixSaved.set(matrixCurrent);
			
    		// Display the picture with its initial crop.
        	viewImage.setImageBitmap(bmpImage);
    		viewImage.setImageMatrix(matrixCurrent);
    		
    		// Record the change.
        	pictureHasBeenChanged = true;
        	
    		// Refresh the menu.
        	setViewState(ViewState.EDITING);
    		setMenuFromCurrentViewState();
    	}
    	else
    	{
    		// On failure the state stays TRANSITION until onResume restores it.
    		eldanoApp.toastFailure(getString(R.string.txt_camera_cant_display), Toast.LENGTH_LONG);
    	}
    }

    
    private void processGalleryResult(Intent _data)
    {
    	// Read the input.
    	Uri selectedImageUri = _data.getData();
		// A result without a data Uri is ignored and the state stays TRANSITION until onResume.
		if (selectedImageUri != null)
		{
			InputStream stream = null;
			try
			{
				// Read the picture from local stream.
				stream = activity.getContentResolver().openInputStream(selectedImageUri);
		    	if (loadBitmapFromStream(stream))
		    	{
		    		// Calculate the new matrix.
		    		matrixCurrent = calculateBitmapCropZoneMatrix(bmpImage, viewCrop);
					matrixSaved.set(matrixCurrent);
					
					// Display the picture with its initial crop.
		        	viewImage.setImageBitmap(bmpImage);
		    		viewImage.setImageMatrix(matrixCurrent);
					
		    		// Record the change.
		        	pictureHasBeenChanged = true;
		        	
		    		// Refresh the menu.
		    		setViewState(ViewState.EDITING);
		    		setMenuFromCurrentViewState();
		    	}
		    	else
		    	{
		    		eldanoApp.toastFailure(getString(R.string.txt_gallery_cant_display), Toast.LENGTH_LONG);
		    	}
			}
			catch (SecurityException e)
			{
				Log.e(TAG, "A Security exception occured while processing the gallery results.");
				eldanoApp.toastFailure(getString(R.string.txt_gallery_cant_display), Toast.LENGTH_LONG);
			}
			catch (Exception e)
			{
				Log.e(TAG, "An unknown exception occured while processing the gallery results.");
				eldanoApp.toastFailure(getString(R.string.txt_gallery_cant_display), Toast.LENGTH_LONG);
			}
			finally
			{
				// The stream is closed whatever the outcome; a failed close is only logged.
				if (stream != null)
				{
					try
					{
						stream.close();
					}
					catch (IOException e)
					{
						Log.w(TAG, "processGalleryResult: The gallery stream couldn't be closed.");
					}
				}
			}
		}
    }

    
    /**
     * Returns true and replaces bmpImage with the decoded picture, turned upright from its EXIF
     * orientation; on any failure bmpImage is left as it was.
     */
    private boolean loadBitmapFromUrl(String _sUrl)
    {
    	boolean result = false;
    	
    	// Only local file paths are decoded; remote URLs are refused.
    	if ((_sUrl == null) || (_sUrl.isEmpty()) || FileStore.isRemoteUrl(_sUrl))
    	{
    		// Input bad or resource is remote
    		Log.e(TAG, "loadBitmapFromUrl: Can't decode remote URLs.");
    	}
    	else
    	{
    		// Decode the bitmap for the first steps.
    		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            bmpOptions.inJustDecodeBounds = false;
            bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpOptions.inSampleSize = SCALE_FACTOR_DEFAULT;
			Bitmap bmpFromFile = BitmapFactory.decodeFile(_sUrl, bmpOptions);
			
			if (bmpFromFile == null)
			{
				Log.e(TAG, "loadBitmapFromUrl: Editable bitmap couldn't be decoded.");
			}
			else
			{
				// Rotate the picture.
				nRotateIndex = getRotationIndexFromImageUrl(_sUrl);
				Matrix m = new Matrix();
				// The EXIF index picks the angle, so ROTATE_90 gives index 1 and a 90 degree turn.
				m.setRotate(new float[]{0f, 90f, 180f, 270f}[nRotateIndex]);
				
				// Save the gotten bitmap.
				bmpImage = Bitmap.createBitmap(bmpFromFile, 0, 0, bmpFromFile.getWidth(), bmpFromFile.getHeight(), m, true);
    			// The turn is already in the pixels, so the user's own rotation starts from 0.
    			nRotateIndex = 0;
				
				// Notify of the success.
				result = true;
			}
    	}
    	
    	return result;
    }
    
    
    /**
     * Decodes the stream at half size into bmpImage without reading EXIF orientation; on failure
     * bmpImage is left null and false is returned.
     */
    private boolean loadBitmapFromStream(InputStream _stream)
    {
    	boolean result = false;
    	
    	if (_stream == null)
    	{
    		// No input stream
    		Log.e(TAG, "loadBitmapFromStream: Can't decode stream");
    	}
    	else
    	{
    		// Decode the bitmap for the first steps.
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            bmpOptions.inJustDecodeBounds = false;
            bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bmpOptions.inSampleSize = SCALE_FACTOR_DEFAULT;
            bmpImage = BitmapFactory.decodeStream(_stream, null, bmpOptions);
			
			if (bmpImage == null)
			{
				Log.e(TAG, "loadBitmapFromStream: Editable bitmap couldn't be decoded.");
			}
			else
			{
				nRotateIndex = 0;
				result = true;
			}
    	}
    	
    	return result;
    }
    
    
    // ********************************************************************
  	// * 							UTILITIES								 *
  	// ********************************************************************

    
	private void updateImageMatrix()
	{
		// Matrix manipulation
		Matrix matrixTmp = new Matrix();
		// Works on a copy so matrixCurrent keeps only pan and zoom and the rotation is never added
		// twice.
		matrixTmp.set(matrixCurrent);
		
		// Apply the rotation.
		Log.d(TAG, "updateImageMatrix: RotateIndex = " + nRotateIndex);
		if (bmpImage == null)
		{
			Log.e(TAG, "updateImageMatrix: Rotation could be properly calculated.");
		}
		else
		{
			// preRotate turns the bitmap about its own centre before pan and zoom; a 2000x1500
			// bitmap pivots at (1000,750).
			matrixTmp.preRotate(new float[]{0f,90,180,270}[nRotateIndex], bmpImage.getWidth()/2, bmpImage.getHeight()/2);
		}
		
		// Update the view matrix.
		viewImage.setImageMatrix(matrixTmp);
	}
	
	
	private Bitmap cropPictureToTextView(Bitmap _bmp, View _cropZone)
	{
		// Get the view bounds
		LayerDrawable layer = (LayerDrawable)_cropZone.getBackground();
		// The source rectangle is the background layer's bounds moved by the crop view's position
		// in its parent; the background must be a LayerDrawable or the cast throws.
		Rect outRect = new Rect(layer.getBounds());
		outRect.left += _cropZone.getLeft();
		outRect.right += _cropZone.getLeft();
		outRect.top += _cropZone.getTop();
		outRect.bottom += _cropZone.getTop();

		// A new bitmap with the size of the crop zone.
		Bitmap cropped = Bitmap.createBitmap(_cropZone.getWidth(), _cropZone.getHeight(), Bitmap.Config.ARGB_8888);

		// A Canvas with the new bitmap.
		Canvas canvas = new Canvas(cropped);

		// Draw the original image with the source rect and the destination rect
		// into the new bitmap
		canvas.drawBitmap(_bmp, outRect, new Rect(0,0,_cropZone.getWidth(), _cropZone.getHeight()), null);

		// return the cropped bitmap
		return cropped;
	}
	
	
	/**
	 * Writes the bitmap as JPEG at quality 100 and returns true; a file that cannot be created or
	 * written is logged and gives false.
	 */
	private boolean storeCroppedImage(Bitmap _bmp, String _url)
	{
		boolean bResult = true;
		try
		{
			// Create the file
			File fileImage = FileStore.createFile(_url);
			if (fileImage != null)
			{
				FileOutputStream fosImage = new FileOutputStream(fileImage);
				try
				{
					_bmp.compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
					fosImage.flush();
				}
				finally
				{
					// The stream is closed even when compressing throws; the exception then
					// reaches the catch and the result is false.
					fosImage.close();
				}
			}
			else
			{
				throw new Exception("performActionCamera: File (" + _url + ") couldn't be created.");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "storeCroppedImage: Unable to store the final image.");
			e.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
	
	
	/**
	 * Picks a power-free sample size: 4000x3000 into 1000x1000 gives ratios 3 and 4 and returns 3;
	 * a source no larger than the view returns 1.
	 */
	private int calculateScaleFactor(BitmapFactory.Options _bmpOptions, int _nViewWidth, int _nViewHeight)
	{
		// Raw height and width of image
		final int nSourceH = _bmpOptions.outHeight;
	    final int nSourceW = _bmpOptions.outWidth;
	    int nScaleFactor = 1;

	    if ((nSourceH > _nViewHeight) || (nSourceW > _nViewWidth))
	    {
	        // Calculate ratios of height and width to requested height and width
	    	final int heightRatio = Math.round((float)nSourceH / (float)_nViewHeight);
	    	final int widthRatio = Math.round((float)nSourceW / (float)_nViewWidth);

	        // Choose the smallest ratio as nScaleFactor value to keep both dimensions
	        // greater than or equal to the requested height and width.
	    	nScaleFactor = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    
	    return nScaleFactor;
	}
	
	
	/**
	 * Maps EXIF orientation to a quarter-turn index; a missing tag, any other orientation value or
	 * an unreadable file gives 0.
	 */
	private int getRotationIndexFromImageUrl(String _url)
    {
    	int nRotateIndex = 0;
    	try
        {
    		// Retrieve the orientation from the exif information.
        	ExifInterface exif = new ExifInterface(_url);
        	
        	String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int nOrientation = ExifInterface.ORIENTATION_NORMAL;
			// A missing tag keeps ORIENTATION_NORMAL, which maps to index 0.
			if (orientation != null)
				nOrientation = Integer.parseInt(orientation);
			
			// Calculate rotation index
	        switch (nOrientation)
	        {
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	        		nRotateIndex = 1;
	        		break;
	        		
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		nRotateIndex = 2;
	        		break;
	        		
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		nRotateIndex = 3;
	        		break;
	        		
	        	case ExifInterface.ORIENTATION_NORMAL:
	        	default:
	        		nRotateIndex = 0;
	        		break;
	        }
        }
        catch (IOException e)
        {
        	Log.e(TAG, "getRotationAngleFromImageUrl: Can't retrieve the file(" + _url + ") attribute. ");
        	e.printStackTrace();
        }
        
        return nRotateIndex;
    }
	
	
	/**
	 * Scales by the smaller ratio so the whole bitmap fits inside the zone and centres it: a
	 * 2000x1500 bitmap in a 600x400 zone at (60,200) gives ratios 0.3 and 0.267, so it is moved by
	 * (-1000,-750), scaled to about 533x400 and centred at (360,400).
	 */
	private Matrix calculateBitmapCropZoneMatrix(Bitmap _bmp, View _zone)
	{
		// Calculate ratio
		float widthRatio = (float)_zone.getWidth()/(float)(_bmp.getWidth());
		// A zero-width zone would give a zero ratio and shrink the picture to nothing, so it is
		// replaced by 1.
		if((widthRatio < CAMERA_EPSILON)&&(widthRatio > -CAMERA_EPSILON))
			widthRatio = 1f;
		
		float heightRatio = (float)_zone.getHeight()/(float)(_bmp.getHeight());
		if((heightRatio < CAMERA_EPSILON)&&(heightRatio > -CAMERA_EPSILON))
			heightRatio = 1f;
		
		float absoluteRatio;
		if(widthRatio<=heightRatio)
			absoluteRatio = widthRatio;
		else
			absoluteRatio = heightRatio;
		
		// Create a new matrix
		Matrix m = new Matrix();
		m.preTranslate((float)(_bmp.getWidth())/-2f, (float)(_bmp.getHeight())/-2f);	// first work the scale, then center
		m.postScale(absoluteRatio, absoluteRatio);
		m.postTranslate((float)_zone.getLeft()+(float)_zone.getWidth()/2f, (float)_zone.getTop()+(float)_zone.getHeight()/2f);	// Move a mid point
		
		return m;
	}
	
	
	/**
	 * Distance between the first two pointers: (100,100) and (400,500) differ by 300 and 400,
	 * giving 500; one pointer gives 0, which the 5 pixel checks reject.
	 */
	private float calculateSpacing(MotionEvent event)
	{
		float spacing = 0f;
		
		if (event.getPointerCount()<=1)
		{
			Log.w(TAG, "calculateSpacing: Not enough touch points to calculate spacing.");
		}
		else
		{
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			spacing = (float)Math.sqrt(x * x + y * y);
		}
		
		return spacing;
	}

	
	/**
	 * Midpoint of the first two pointers, or (0,0) with one pointer.
	 */
	private PointF calculateMidPoint(MotionEvent event)
	{
		PointF midPoint;
		
		if (event.getPointerCount()<=1)
		{
			Log.w(TAG, "calculateMidPoint: Not enough touch points to calculate mid point.");
			midPoint = new PointF(0, 0);
		}
		else
		{
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			midPoint = new PointF(x / 2, y / 2);
		}
		
		return midPoint;
	}
	
	
	// ********************************************************************
  	// * 						ACTION MODE CALLBACK						 *
  	// ********************************************************************

	@Override
	public boolean onActionItemClicked(ActionMode _mode, MenuItem _item)
	{
		boolean eventHandled = true;
		
		switch (_item.getItemId())
		{
			// Options
			case R.id.subitem_options_feedback:
				((CameraActivity)activity).showFeedback();
				break;
				
			case R.id.item_help:
				((CameraActivity)activity).showHelp();
				break;
				
			// Camera
			case R.id.item_camera:
				performActionCamera();
				break;
				
			// Gallery
			case R.id.item_gallery:
				performActionGallery();
				break;
				
			// Picture
			case R.id.subitem_rotate:
				performActionRotate();
				break;
				
			case R.id.subitem_reset:
				performActionReset();
				break;
				
			case R.id.subitem_empty:
				performActionEmpty();
				break;
			
			default:
				eventHandled = false;
				break;
		}
	    
	    return eventHandled;
	}
	
	
	/**
	 * Closing the mode through its own close control leaves actionModeCancelled false and saves
	 * through performActionDone; onBackPressed and setMenuFromCurrentViewState set the flag first
	 * to close without saving.
	 */
	@Override
	public void onDestroyActionMode(ActionMode _mode)
	{
		// Verify if the edit has been cancelled.
		if (!actionModeCancelled)
		{
			// Save the edited picture.
			performActionDone();
		}

		// Reset the flag.
		actionModeCancelled = false;
		
		// Cleared so the next EDITING refresh starts a new mode instead of using a finished one.
		actionModeEdit = null;
	}
	
	
 	// ********************************************************************
  	// * 								GETTERS								 *
  	// ********************************************************************
	
	
	protected String getDataRemoteUrl()
	{
		// An empty string means there is no remote picture to load.
		return "";
	}
	
	
	private boolean canRotate()
	{
		return (bmpImage != null);
	}
	
	
	private boolean canReset()
	{
		// Only a touch or rotation enables Reset; a new or emptied picture alone does not.
		return pictureHasBeenModified;
	}
	
	
	private boolean canEmpty()
	{
		return (bmpImage != null);
	}
}
