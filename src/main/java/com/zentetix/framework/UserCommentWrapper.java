package com.zentetix.framework;

import java.util.ArrayList;

/**
 * Gson model of the "comments" of a detail answer, which has the shape of the comments service's
 * answer: {"data":[{"name":..,"comment":..}]}.
 */
public class UserCommentWrapper {

	/** The comments as the server lists them; null when the answer had none. */
	public ArrayList<UserComment> data;

	/** One comment: its author's name and its text. */
	public static class UserComment {
		public String name;
		public String comment;
	}
}
