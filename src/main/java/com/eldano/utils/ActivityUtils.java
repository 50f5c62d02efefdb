package com.eldano.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class ActivityUtils {

	/**
	 * Get the display string of the activity's version number (e.g. "1.1 (11)", "1.2 (12)")
	 * 
	 * @param activity the activity to get the information from.
	 * @return the requested display string.
	 */
	@SuppressLint("DefaultLocale")
	public static String getDisplayVersionNumber(Activity activity) {
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String result = "unkown version";
		try {
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			// For example, versionName "1.2" and versionCode 12 give "1.2 (12)".
			result = String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Replaces the specified container's content with the specified fragment.
	 * @dev Fragment animations are only supported on Honeycomb and up.
	 * @param activity The host fragment activity
	 * @param fragment The fragment to replace
	 * @param containerResId The resource ID of the view element that will contain the fragment
	 * @param pagerTag The tag given to the fragment.
	 */
	@TargetApi(11)
	public static void activityReplaceContent(FragmentActivity activity, Fragment fragment, int containerResId,
			String pagerTag) {
		if (activity == null) {
			throw new IllegalArgumentException("Can't provide a null fragment activity.");
		}
		if (fragment == null) {
			throw new IllegalArgumentException("Can't provide a null fragment to the content view.");
		}

		// Adding an already added fragment is skipped with only a warning, so the container keeps
		// its current content.
		if (fragment.isAdded()) {
			Log.w("ActivityUtils", "updateContentView: Can't add a fragment that's already added.");
		}
		else {
			// The fade transition is applied only on API 11 and later. The older branch commits
			// the same replace without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The pager tag becomes the fragment manager tag, so the fragment can later be
				// found by that tag. commitAllowingStateLoss lets this run after the activity
				// state was saved instead of throwing.
				activity.getSupportFragmentManager().beginTransaction().replace(containerResId, fragment, pagerTag)
						.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
			}
			else {
				activity.getSupportFragmentManager().beginTransaction().replace(containerResId, fragment, pagerTag)
						.commitAllowingStateLoss();
			}
		}
	}
}
