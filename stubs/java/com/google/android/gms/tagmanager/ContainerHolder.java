// Stand-in for Google Tag Manager's ContainerHolder (com.google.android.gms.tagmanager), which no
// package registry serves. Only the members the app calls.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

/**
 * Holds the loaded container and the status of the load.
 */
public class ContainerHolder {
	/**
	 * Told when a newer container is loaded.
	 */
	public interface ContainerAvailableListener {
		void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
	}

	/**
	 * The container, null when the load failed.
	 */
	private final Container container;
	/**
	 * The status of the load.
	 */
	private final Status status;
	/**
	 * The listener for newer containers; the stand-in never loads one.
	 */
	private ContainerAvailableListener listener;

	ContainerHolder(Container container, Status status) {
		this.container = container;
		this.status = status;
	}
	public Container getContainer() {
		return this.container;
	}
	public Status getStatus() {
		return this.status;
	}
	public void setContainerAvailableListener(ContainerAvailableListener listener) {
		this.listener = listener;
	}
}
