/*
 * Sends an HTTP request described by the configuration map and passes the response body, as a
 * string, to the action listener. execute takes the base URL from conf["args"]["api"], and the
 * method and query parameters from conf["args"]["args"]. It appends the query that prepareUrl
 * builds and runs an HttpBackgroundThread that asks for a stream response. That thread's callback
 * turns the stream into a string and calls onActionComplete; the error and image callbacks do
 * nothing.
 */
package com.zentetix.framework.components.actions;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.framework.HttpBackgroundThread;
import com.zentetix.framework.Utils;
import com.zentetix.framework.components.MIASquid;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerCallAction extends BaseAction implements
		HttpBackgroundThread.OnDownloadListener {

	public ServerCallAction(HashMap<String, Object> conf, Activity activity,
			OnActionListener onActionListener) {
		super(conf, activity, onActionListener);
	}

	@Override
	public void execute() {

		// The casts require nested Gson LinkedTreeMap objects, so conf must come from Gson parsing
		// in this shape.
		LinkedTreeMap<String, Object> args = (LinkedTreeMap<String, Object>) conf.get("args");
		
		String url = (String) args.get("api");
		
		LinkedTreeMap<String, Object> args_2 = (LinkedTreeMap<String, Object>) args.get("args");
		String s = (String)args_2.get("method");
		
		
		LinkedTreeMap<String,Object> mq_params =  (LinkedTreeMap<String, Object>) args_2.get("mq_params");
		
		url+=prepareUrl(mq_params);
			
		HttpBackgroundThread thread = new HttpBackgroundThread(activity, url, this);
		thread.setCls(null);
		thread.setResp_type(HttpBackgroundThread.RESP_TYPE_STREAM);
		// A missing or empty "method" falls back to GET, while a value such as "POST" is passed
		// through unchanged.
		thread.setReq_mode(s != null && s.length() > 0 ? s : "GET");
		thread.run();
	}

	/**
	 * Builds "?a=1&b=2" from the entries in iteration order. Names are not URL-encoded; values are.
	 * Every value must be a String.
	 */
	private String prepareUrl(LinkedTreeMap<String, Object> params) {
		String ret="";
		
		// These intent extras are the fallback source when a squid value is not found in the
		// store.
		HashMap<String, Object> context = Utils.getIntentValues(activity);
		
		if(params!=null && params.size()>0){
			ret+="?";
			
			int i=0;
			Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, Object> next = iterator.next();
				
				// i counts the entries already written, so only the first entry goes without a
				// leading ampersand.
				if(i>0){
					ret+="&";
				}
				
				String par_name = next.getKey();
				String par_value = (String) next.getValue();
				// Squid values are resolved from the store first, then from the intent context
				if(MIASquid.isSquid(par_value)){
					String val = MIASquid.get(activity, par_value);
					
					if(val == null || val.length() == 0){
						
						par_value = (String) next.getValue();
						
						// The context lookup takes the original squid key, not the empty result
						// from the store.
						val = MIASquid.getContext(context, par_value);
					}
					// The lookup result replaces the raw value; a failed lookup gives "", which
					// appends "name=".
					par_value = val;
				}
				
				try {
					ret+=par_name+"="+URLEncoder.encode(par_value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Every Java runtime must support UTF-8, so this wrap only satisfies the
					// checked exception.
					throw new RuntimeException(e);
				}
				i++;
			}
		}
		return ret;
	}

	@Override
	public void onImageDownloadComplete(InputStream is, String url, int array_size, int actual_pos, String tag) {
		
	}

	@Override
	public void onJSONDwonloadListener(Object json, Class<?> cls, String tag) {
		// Only stream payloads reach the listener, and any other payload type is dropped.
		if (json instanceof InputStream) {
			InputStream is = (InputStream) json;
			
			String inputStreamToString = Utils.inputStreamToString(is);
			
			onActionListener.onActionComplete(inputStreamToString);

		}
	}

	@Override
	public void onErrorListener(String message, int dataType, String url) {

	}
}
