/*
 * Stand-in for the Facebook SDK 3.x TokenCachingStrategy (sign-in service, not rebuilt): where a
 * session keeps its token between runs. The app passes none to Session.restoreSession, and the
 * Session stand-in caches no token.
 */
package com.facebook;

public abstract class TokenCachingStrategy {
}
