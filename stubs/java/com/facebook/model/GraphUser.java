/*
 * Stand-in for the Facebook SDK 3.x GraphUser (sign-in service, not rebuilt): a Facebook user as
 * the Graph API describes it. No user is ever fetched here.
 */
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();
}
