/*
 * Builds an HTTP request configuration from a component model, fetches JSON with an
 * HttpBackgroundThread, and passes the result to the dispatcher listener and to an optional
 * OnMIADataSourceListener. When there is no usable URL but static data exists, it serializes that
 * data instead. start() runs init(), which fills conf; retriveData and onDataRequired fetch the
 * first page, and retriveNextData fetches the next page. The download callbacks store the last
 * parsed DataModel, which getDataItem reads by position. conf must be set by start(), a
 * constructor or setConf before any fetch.
 */
package com.zentetix.framework.components;

import android.app.Activity;
import android.content.Context;

import com.adsdk.sdk.Log;
import com.google.gson.Gson;
import com.zentetix.framework.HttpBackgroundThread;
import com.zentetix.framework.JSONParser;
import com.zentetix.framework.Logger;
import com.zentetix.framework.MIACacheManager;
import com.zentetix.framework.Utils;
import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnDataSourceListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//this object represent a datasource to connect a data target and a data provider such a json service 
public class MIADataSource extends MIABaseServiceComponent
implements HttpBackgroundThread.OnDownloadListener  {

	/**
	 * Shared configuration read by getData, parseParamsFromPostToGet and both download callbacks;
	 * it stays null until a constructor, start() or setConf sets it.
	 */
	private MIADSConfigurationModel conf;
	private MIACacheManager cacheManager;
	
	//thread manager
	private HttpBackgroundThread thread;
	//just like an adapter to manage data
	private DataModel dataModel;
	private OnMIADataSourceListener listener;
	
	
	/**
	 * Optional observer for results; when it is null, only the dispatcher listener hears about
	 * JSON and errors go unreported.
	 */
	public interface OnMIADataSourceListener{
		
		void onJsonRetrived(String url,Object json,Class<?> cls,String tag);
		void onJsonRetrivedError(String url,String tag);
		void onImageDownloaded(String url,String imagePath,String tag);
		void onConnectionUnavailable(String message);
	
	}

	public MIADataSource() {
	}

	/**
	 * Leaves conf and cacheManager unset; conf comes later from start() through init().
	 */
	public MIADataSource( OnDataSourceListener onDataSourceListener, ComponentWrapper.ComponentModel component,HashMap<String, String> app_settings,OnMIAComponentContainerListener onMIAComponentContainerListener,Context ctx,HashMap<String, OnComponentListener> componentsCallback) {
		super(component, app_settings, onMIAComponentContainerListener, ctx, componentsCallback);
	}

	/**
	 * These constructors cast the context to Activity, so any other Context type throws
	 * ClassCastException.
	 */
	public MIADataSource(Context context) {
		this.activity = (Activity) context;
		cacheManager=new MIACacheManager(context);
	}

	public MIADataSource(Context context,MIADSConfigurationModel conf) {
		this.activity = (Activity) context;
		this.conf=conf;
		cacheManager=new MIACacheManager(context);
	}
	
	public MIADataSource(Context context,MIADSConfigurationModel conf,OnMIADataSourceListener listener) {
		this.activity = (Activity) context;
		this.conf=conf;
		this.listener=listener;
		cacheManager=new MIACacheManager(context);
	}
	
	private void init() {

		conf = getDataSourceConfiguration(activity, component);

	}
	/**
	 * Each model field is read in its own try block, so a missing part falls back to its default
	 * and the rest is still read: empty method and end_point, an empty table, or null static data.
	 * For example, args without an api section still yield the static data.
	 */
	private MIADSConfigurationModel getDataSourceConfiguration(Context mContext, ComponentWrapper.ComponentModel dataSource2) {

		MIADSConfigurationModel conf = new MIADSConfigurationModel();

		
		String method="";
		String end_point="";
		Hashtable<String, String> api_args=new Hashtable<String, String>();
		DataModel static_data=null;
		
		try {
			method=dataSource2.getArgs().getApi().getMethod();
		} catch (Exception e) {
		}
		
		try {
			api_args=dataSource2.getArgs().getApi().getArgs();
		} catch (Exception e) {
		}
		
		try {
			static_data=dataSource2.getArgs().getStatic_data();
		} catch (Exception e) {
		}
		
		try {
			end_point=dataSource2.getArgs().getApi().getEnd_point();
		} catch (Exception e) {
		}
		
		conf.setConnectionType(method);
		
		// Fixed to RESP_TYPE_JSON, one of the two data types onErrorListener treats as known.
		conf.setDataType(HttpBackgroundThread.RESP_TYPE_JSON);
		
		conf.setStatic_data(static_data);
		
		conf.setUid(dataSource2.getUid());
		
		conf.setJson_type(String.class);
		
		if(api_args!=null && api_args.size()>0){
			List<NameValuePair> post_params=new ArrayList<NameValuePair>();
			Iterator<Map.Entry<String, String>> it=api_args.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry=it.next();
				String key=entry.getKey();
				String value=entry.getValue();
				
				// Values that MIASquid recognises are replaced with what MIASquid.get returns for
				// them before they become parameters.
				if(MIASquid.isSquid(value)){
					value=MIASquid.get(mContext, value);
				}
				
				NameValuePair par=new BasicNameValuePair(key, value);
				post_params.add(par);
			}	
			
			conf.setPost_params(post_params);
		}

		// The end point is added even when it is empty; getData treats an empty first URL as
		// having no URL.
		conf.addUrl(end_point);

		return conf;
	}

	private void getData(boolean next,List<NameValuePair> params) {

		// With no URL, or an empty first URL, and static data present, the model is turned into
		// JSON with Gson and sent to the dispatcher at once, with no network use.
		if((conf.getUrls()==null || conf.getUrls().size()==0 || conf.getUrls().get(0).length()==0) && conf.getStatic_data()!=null ){
			DataModel model=conf.getStatic_data();
			Gson parser=new Gson();
			
			String json=parser.toJson(model);
			
			onMIADataDispatcherListener.onDataChanged(conf.getUid(), json);
			return;
		}
		
		// Without a network connection nothing is fetched and no listener is called.
		if (Utils.haveNetConnection(activity)) {

			// Cancels any request still running so that a newer one replaces it; exceptions from
			// cancel are ignored.
			if (thread != null && !thread.isCancelled()) {

				try {

					thread.cancel(true);

				} catch (Exception e) {

				}
			}

			thread = null;


			ArrayList<String> conf_urls = conf.getUrls();
			
			Logger.logD(MIADataSource.class.getSimpleName(), "url " + conf_urls.toString());
			

			thread = new HttpBackgroundThread(activity, conf_urls, this);
			
			thread.setCls(conf.getJson_type());
			thread.setPostParams(conf.getPost_params());
			
			thread.setReq_mode(conf.getConnectionType());
			thread.setResp_type(conf.getDataType());
			
			// The first URL is the default; the GET branches below replace it with a URL that
			// carries a query string.
			thread.setUrl(conf.getUrls().get(0));
			
			if(!next){
				ArrayList<String> urls = conf.getUrls();

				// For GET, parameters travel in the query string. Example: base "/list", post
				// param a=1, params q="x y" gives "/list?a=1&q=x+y". Other methods keep the first
				// URL and send post params through setPostParams.
				if (urls != null && urls.size() > 0 && conf.getConnectionType().compareToIgnoreCase("GET") == 0) {

					
					String encoded_url = urls.get(0) +parseParamsFromPostToGet(params);
					thread.setUrl(encoded_url);
				}
			}else{
				// The next page uses conf.getNext() as its base; for a method other than GET the
				// URL stays the first configured one.
				String url_n = conf.getNext();
				if (conf.getConnectionType().compareToIgnoreCase("GET") == 0) {

					String url = url_n+parseParamsFromPostToGet(params);

					thread.setUrl(url);
				}
			}
			
			thread.setShowDialog(conf.isLoading_dialog_visible());
			
			thread.setTag(conf.getTag());
			
			thread.run();

		}
	}
	
	
	
	/**
	 * The configured post params come first, each one included. Extra params follow only when both
	 * name and value are non-empty. "?" starts the string and "&" joins later pairs, and the
	 * result is empty when both lists contribute nothing.
	 */
	private String parseParamsFromPostToGet(List<NameValuePair> params) {
		
		String ret="";
		
		List<NameValuePair> post_params = conf.getPost_params();
		
		if(post_params!=null && post_params.size()>0){
			
			ret+="?";
			
			
			for (int i = 0; i < post_params.size(); i++) {
				NameValuePair par=post_params.get(i);
				if(i>0){
					ret+="&";
				}
				
				String par_name=par.getName();
				String par_value=par.getValue();
				ret+=encode(par_name)+"="+encode(par_value);
				
			}
			
		}
		
		if(params!=null && params.size()>0){
			
			
			for (int i = 0; i < params.size(); i++) {
				NameValuePair param=params.get(i);
				
				String name=param.getName();
				String value=param.getValue();
				
				if(name!=null && name.length()>0 && value!=null && value.length()>0){
					if(ret.length()>0){
						//separate from the params already added
						ret+="&";
					}else{
						ret+="?";
					}
					
					ret+=encode(name)+"="+encode(value);
				}
				
			}
			
		}
		
		
		Log.v("url : "+ret);
		
		return ret;
	}
	/**
	 * URL-encodes with UTF-8, so spaces become "+". If the encoding is not supported, the raw
	 * string is returned.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	public void retriveData(List<NameValuePair> params) {
		getData(false,params);
	}

	@Override
	public void onImageDownloadComplete(InputStream result, String url,
			int array_size, int actual_pos, String tag) {

	}

	@Override
	public synchronized void onJSONDwonloadListener(Object json,
			Class<?> cls, String tag) {
		
		// dataModel is replaced only when parsing succeeds, so a failed parse keeps the earlier
		// model; the raw string is still sent to the dispatcher.
		if(json instanceof String){
			Object data=JSONParser.getInstance().parse((String) json,DataModel.class );
			if(data!=null){
				dataModel=(DataModel) data;
			}
			
			onMIADataDispatcherListener.onDataChanged(conf.getUid(), (String) json);
		}
		
		if(listener!=null){
			// Reports the first configured URL, even for a next-page request.
			listener.onJsonRetrived(conf.getUrls().get(0), json, cls, tag);
		}

	}

	/**
	 * Errors are only logged for unknown types; only the OnMIADataSourceListener, if given, is told.
	 */
	@Override
	public synchronized void onErrorListener(String message, int dataType,
			String url) {
		// The listener gets the configured tag rather than the one the thread used; the data type
		// is checked only after the listener has been told.
		if(listener!=null){
			listener.onJsonRetrivedError(url, conf.getTag());
		}
		switch (dataType) {
		case HttpBackgroundThread.RESP_TYPE_JSON:
		case HttpBackgroundThread.RESP_TYPE_IMAGE:
			break;
		default:
			try {
				throw new Exception("Unknow data type ");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Returns null when nothing has loaded yet or the position is rejected, because any exception
	 * is swallowed.
	 */
	public HashMap<String, Object> getDataItem(int position) {
		HashMap<String, Object> item = null;
		
		try {
			item = dataModel.getDataByPosition(position);
		} catch (Exception e) {
		}
		
		return item;
	}
	public void retriveNextData(List<NameValuePair> params) {
		getData(true,params);
	}
	public MIADSConfigurationModel getConf() {
		return conf;
	}
	public void setConf(MIADSConfigurationModel conf) {
		this.conf = conf;
	}
	@Override
	public void start() {
		init();
	}
	@Override
	public void onDataChanged(String target_uid, String json) {
		
	}

	@Override
	public void onParamsRequired() {
		
	}
	@Override
	public void onDataRequired(List<NameValuePair> params) {
		getData(false, params);
	}
	@Override
	public void onDispatchSegue(String segueRouterId,int data_source_position) {
		
	}

}
