/*
 * Stand-in for the Facebook SDK 3.x GraphUser (sign-in service, not rebuilt): a Facebook user as
 * the Graph API describes it ("/me", read by the Request stand-in). getProperty gives the fields
 * without a getter of their own (email, gender).
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	/** MM/dd/yyyy */
	String getBirthday();

	GraphPlace getLocation();

	Object getProperty(String propertyName);
}
