package com.zentetix.framework;

/**
 * Gson model of the location filters of the news
 * (getnews.php?...&filter_type=locations): {"data":[{"uniqueid":..,"name":..}]}, the locations
 * the user can pick to see their news (ChangeLocationView).
 */
public class LocationFilterItem {

	/** The locations; may be null after parsing an answer without them. */
	public Filter[] data;

	public LocationFilterItem(Filter[] data) {
		this.data = data;
	}

	/** One location: its id (sent as location_id) and its name. */
	public static class Filter {
		public String uniqueid;
		public String name;
	}
}
