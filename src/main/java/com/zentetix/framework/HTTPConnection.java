package com.zentetix.framework;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP GET and form POST for callers that read the answer as a stream (e.g. with Gson). The
 * answer is read whole, so the connection is closed when doGet or doPost returns.
 */
public class HTTPConnection {

	/**
	 * GETs the URL (network: call off the UI thread).
	 *
	 * @return the body of a 200 answer, or null on any failure
	 */
	public InputStream doGet(String url) {
		byte[] body = AsyncTask.httpGet(url);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	/**
	 * POSTs the fields URL-encoded (network: call off the UI thread).
	 *
	 * @return the body of a 200 answer, or null on any failure
	 */
	public InputStream doPost(String url, List<NameValuePair> fields) {
		HashMap<String, String> form = new HashMap<String, String>();
		if (fields != null)
			for (NameValuePair field : fields)
				form.put(field.getName(), field.getValue());
		byte[] body = AsyncTask.httpPost(url, form);
		return body == null ? null : new ByteArrayInputStream(body);
	}
}
