package com.zentetix.framework;

/**
 * Gson model of the bundled asset resources_descriptor.json.
 */
public class ResourceDescriptor {

	private String user_id;
	private String app_name;

	public String getUser_id() {
		return user_id;
	}

	public String getApp_name() {
		return app_name;
	}
}
