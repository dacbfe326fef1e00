/*
 * Stand-in for the Facebook SDK 3.x GraphPlace (sign-in service, not rebuilt): a place as the
 * Graph API describes it, here a user's location (its name is the city).
 */
package com.facebook.model;

public interface GraphPlace {

	String getName();
}
