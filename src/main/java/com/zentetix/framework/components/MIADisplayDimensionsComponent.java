/*
 * Reads the screen's pixel width and height and the component's params_format once, at
 * construction; parseDim puts those numbers in place of the 'w' and 'h' tokens, and the listener
 * callbacks do nothing.
 */
package com.zentetix.framework.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zentetix.framework.components.listeners.OnComponentListener;
import com.zentetix.framework.components.listeners.OnMIAComponentContainerListener;

import java.util.List;

import org.apache.http.NameValuePair;

public class MIADisplayDimensionsComponent implements OnComponentListener {

	private Context context;
	private String params_format;
	private String componentId = "";
	private OnMIAComponentContainerListener onMIAComponentContainerListener;
	private ComponentWrapper.ComponentModel componentModel;
	private int displayWidth;
	private int displayHeight;
	
	public MIADisplayDimensionsComponent(Context context,ComponentWrapper.ComponentModel componentModel,OnMIAComponentContainerListener onMIAComponentContainerListener) {
		this.context=context;
		this.componentModel=componentModel;
		this.onMIAComponentContainerListener=onMIAComponentContainerListener;
		init();
	}
	
	private void init(){
		
		componentId = componentModel.getUid();
		
		Resources res = context.getApplicationContext().getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		
		displayWidth=metrics.widthPixels;
		displayHeight=metrics.heightPixels;
		
		ComponentWrapper.Args args = componentModel.getArgs();
		if(args!=null){
			params_format=args.getParams_format();
		}
		
	}
	/**
	 * Example: on a 1080x1920 screen, "size='w'x'h'" becomes "size=1080x1920"; the quotes are part
	 * of the token. The argument must not be null.
	 */
	private String parseDim(String string_format) {
		
		String ret="";
		ret=string_format.replaceAll("'w'", String.valueOf(displayWidth));
		ret=ret.replaceAll("'h'", String.valueOf(displayHeight));
		
		return ret;
	}
	@Override
	public void onDataChanged(String targetId, String data) {
		
	}
	@Override
	public void onParamsRequired() {
		
	}
	@Override
	public void onDataRequired(List<NameValuePair> params) {
		
	}

}
