package com.zentetix.framework;

/**
 * Gson model of the "comments" of a detail answer.
 */
public class UserCommentWrapper {
}
