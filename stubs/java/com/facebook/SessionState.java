/*
 * Stand-in for the Facebook SDK 3.x SessionState (sign-in service, not rebuilt): the state a
 * session changes to. No session ever changes state here, so the app only names the type.
 */
package com.facebook;

public enum SessionState {
}
