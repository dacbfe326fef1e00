package com.zentetix.framework;

/**
 * Gson model of one entry of a detail answer's "ugc_images".
 */
public class UserPhotoModel {
}
