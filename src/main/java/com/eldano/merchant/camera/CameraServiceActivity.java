package com.eldano.merchant.camera;

import android.annotation.SuppressLint;
import android.os.Bundle;

/**
 * Camera screen for a service image. It differs from CameraActivity only in the fragment type.
 */
public class CameraServiceActivity extends CameraActivity {
	@Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// let parent go first
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Whatever is stored under "frameContent" must be a CameraServiceFragment, otherwise this cast
	 * throws ClassCastException.
	 */
	@Override
	protected void createFragment() {
		// find our camera fragment if config was changed
		contentFragment = (CameraServiceFragment)getSupportFragmentManager().findFragmentByTag("frameContent");
		if(contentFragment == null) {		
			// create a camera fragment
			contentFragment = new CameraServiceFragment();
		}
	}
	
	@Override
	public void onResume() {
		// let parent go first
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		// let parent do the actual pause
		super.onPause();
	}
	
}
