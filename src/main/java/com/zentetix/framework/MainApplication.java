package com.zentetix.framework;

import android.app.Application;

/**
 * The app's Application; holds the resource descriptor read by the settings loader.
 */
public class MainApplication extends Application {

	private static ResourceDescriptor resourceDescriptor;

	/** Null until the settings loader has read the descriptor. */
	public static ResourceDescriptor getResourceDescriptor() {
		return resourceDescriptor;
	}

	public static void setResourceDescriptor(ResourceDescriptor descriptor) {
		resourceDescriptor = descriptor;
	}
}
