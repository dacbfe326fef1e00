/*
 * Stand-in for the Facebook SDK 3.x Response (sign-in service, not rebuilt): the answer of a Graph
 * request. The Graph service is not reached here, so an answer carries nothing.
 */
package com.facebook;

public class Response {

	Response() {
	}
}
