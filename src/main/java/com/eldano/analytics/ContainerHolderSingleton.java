package com.eldano.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the Tag Manager container holder loaded at start-up, so that it lives as long as the
 * application.
 */
public class ContainerHolderSingleton {
	private static ContainerHolder containerHolder;
	
	private ContainerHolderSingleton() {
	}
	
	public static void setContainerHolder(ContainerHolder containerHolder) {
		ContainerHolderSingleton.containerHolder = containerHolder;
	}
}
