/*
 * Stand-in for the Facebook SDK 3.x Response (sign-in service, not rebuilt): the answer of a Graph
 * request. The app only names the type; the Request stand-in hands the user itself to the callback.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
