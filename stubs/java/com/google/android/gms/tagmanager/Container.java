// Stand-in for Google Tag Manager's Container (com.google.android.gms.tagmanager), which no package
// registry serves. Only the members that the app and its ContainerLoadedCallback call.
package com.google.android.gms.tagmanager;

/**
 * A Tag Manager container: its id and its data.
 */
public class Container {
	/**
	 * The container id, e.g. GTM-XXXXXX.
	 */
	private final String containerId;

	Container(String containerId) {
		this.containerId = containerId;
	}
	public String getContainerId() {
		return this.containerId;
	}
}
