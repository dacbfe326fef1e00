package com.zentetix.framework;

/**
 * Gson model of one entry of a detail answer's "ugc_images".
 */
public class UserPhotoModel {

	/** URL of the photo. */
	private String image;

	/** URL of the uploader's picture. */
	private String user_picture;

	public String getImage() {
		return image;
	}

	public String getUserPicture() {
		return user_picture;
	}
}
