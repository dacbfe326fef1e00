package com.zentetix.framework.components;

import java.util.HashMap;

/**
 * A binding of a DataModel (read by Gson): the layout named by template and the descriptors that
 * put row fields into its tagged views.
 */
public class BinderModel {

	private String name;
	private String template;
	private Descriptor[] descriptor;

	public String getName() {
		return name;
	}

	public String getTemplate() {
		return template;
	}

	public Descriptor[] getDescriptor() {
		return descriptor;
	}

	/**
	 * Puts the row's field into the view tagged target, as type (string, number, date, image,
	 * image_cdn); args holds e.g. "default" or "placeholder".
	 */
	public static class Descriptor {

		private String type;
		private String field;
		private String target;
		private HashMap<String, Object> args;

		public String getType() {
			return type;
		}

		public String getField() {
			return field;
		}

		public String getTarget() {
			return target;
		}

		public HashMap<String, Object> getArgs() {
			return args;
		}
	}
}
