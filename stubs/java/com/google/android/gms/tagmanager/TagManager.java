// Stand-in for Google Tag Manager's TagManager (com.google.android.gms.tagmanager), which no package
// registry serves. Only the members the app calls; it uses the default container of the raw
// resource and never asks the network for a newer one.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Loads Tag Manager containers and holds the data layer.
 */
public class TagManager {
	/**
	 * The single instance.
	 */
	private static TagManager instance;
	/**
	 * The application context.
	 */
	private final Context context;
	/**
	 * The data layer.
	 */
	private final DataLayer dataLayer = new DataLayer();

	private TagManager(Context context) {
		this.context = context;
	}
	public static TagManager getInstance(Context context) {
		if (instance == null) {
			instance = new TagManager(context.getApplicationContext());
		}
		return instance;
	}
	public DataLayer getDataLayer() {
		return this.dataLayer;
	}
	public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
	}
	/**
	 * Loads the default container from the raw resource, whose tags the stand-in does not read;
	 * the load fails when the resource is missing.
	 */
	public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
		ContainerHolder holder;
		try {
			this.context.getResources().openRawResource(defaultContainerResourceId).close();
			holder = new ContainerHolder(new Container(containerId), new Status(true));
		} catch (IOException | Resources.NotFoundException e) {
			holder = new ContainerHolder(null, new Status(false));
		}
		return new PendingResult<ContainerHolder>(holder);
	}
}
