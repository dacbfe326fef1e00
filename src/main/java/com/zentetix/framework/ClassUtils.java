package com.zentetix.framework;

/**
 * Activity class names.
 */
public class ClassUtils {

	/** Package of the app's activities, ready to take a simple class name. */
	public static String BASEPACKAGENAME = "com.zentetix.framework.";

	/** Fully qualified name of an activity given by its simple name, for Class.forName. */
	public static String getActivityPath(String simpleName) {
		return BASEPACKAGENAME + simpleName;
	}
}
