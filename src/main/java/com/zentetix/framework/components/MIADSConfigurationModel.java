package com.zentetix.framework.components;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * How an MIADataSource gets its data: the urls and method of its api, the api args, the type of
 * the reply, or the static data used when there is no url.
 */
public class MIADSConfigurationModel {

	private String uid = "";
	/** "GET" or another http method (posted as a form). */
	private String connectionType = "";
	/** Response type handed to HttpBackgroundThread (11: body as json_type). */
	private int dataType;
	private Class<?> json_type;
	private DataModel static_data;
	private List<NameValuePair> post_params;
	private ArrayList<String> urls = new ArrayList<String>();
	/** Url of the next page, "" when there is none. */
	private String next = "";
	private boolean loading_dialog_visible;
	private String tag = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getConnectionType() {
		return connectionType;
	}

	/** A null method is kept as "". */
	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType == null ? "" : connectionType;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public Class<?> getJson_type() {
		return json_type;
	}

	public void setJson_type(Class<?> json_type) {
		this.json_type = json_type;
	}

	public DataModel getStatic_data() {
		return static_data;
	}

	public void setStatic_data(DataModel static_data) {
		this.static_data = static_data;
	}

	public List<NameValuePair> getPost_params() {
		return post_params;
	}

	public void setPost_params(List<NameValuePair> post_params) {
		this.post_params = post_params;
	}

	/** Adds a url after the ones already added; a null url is kept as "". */
	public void addUrl(String url) {
		urls.add(url == null ? "" : url);
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public String getNext() {
		return next;
	}

	public boolean isLoading_dialog_visible() {
		return loading_dialog_visible;
	}

	public String getTag() {
		return tag;
	}
}
