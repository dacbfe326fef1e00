/*
 * Stand-in for the Facebook SDK 3.x SessionState (sign-in service, not rebuilt): the states a
 * Session goes through: made, opening, open with a token, closed after a failed login, closed.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
