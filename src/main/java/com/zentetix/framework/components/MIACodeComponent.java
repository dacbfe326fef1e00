/*
 * Shows the string vcode as an image built by QRCodeEncoder. onCreateView reads vcode and a status
 * from JSON in the launching intent's "controller_args" extra, then starts a dispatcher round for
 * this component's target. When data arrives, onDataChanged binds row 0 of the received model and
 * then draws the vcode bitmap into the image view on the UI thread.
 */
package com.zentetix.framework.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.zentetix.framework.QRCodeEncoder;
import com.zentetix.framework.R;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIACodeComponent extends MIABaseFragmentComponent  {
	private int status = 0;
	private View view;
	private String vcode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		view =  inflater.inflate(R.layout.miaimagecodeview, container, false);
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// If the extra is absent, Gson returns a null map and the lookups below throw.
		String controller_args = getActivity().getIntent().getExtras().getString("controller_args");
	    HashMap<String,Object> ctrl_arg_map = new Gson().fromJson(controller_args, HashMap.class);
	    // vcode must be a JSON string, or this cast fails.
	    vcode = (String) ctrl_arg_map.get("vcode");
	    // Gson parses JSON numbers as Double
	    status = ((Number) ctrl_arg_map.get("status")).intValue();
		
		// Starts the dispatcher round for this target, which calls onParamsRequired on each
		// component registered under it, this one included.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(),component.getTarget_uid() );
		
		return view;
	}
	

	@Override
	public void onDataChanged(String targetId, String data )
	{
		Gson parser = new Gson();
		DataModel model = parser.fromJson(data, DataModel.class);
		MIADataBinder binder = new MIADataBinder(getActivity(), model, component, styles);
		// The binder returns the template inflated for row 0. It becomes this fragment's view
		// only while onCreateView has not returned; once shown, the lookups below search the
		// view on screen.
		View bound = binder.bindData(view, 0);
		if (getView() == null) {
			view = bound;
		}

		try {
			// The runnable reads the view field when it runs, not when it is posted, so it sees
			// whichever view onDataChanged stored.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {	
					ImageView code = (ImageView) view.findViewById(R.id.code);	    	
					TextView lbl = (TextView) view.findViewById(R.id.code_value_lbl);
					TextView status_lbl = (TextView) view.findViewById(R.id.status_key_lbl);
					Bitmap qr_code_bmp = null;
					try {				
						// 360 is passed as the bitmap size. If encoding throws, the bitmap stays
						// null and setImageBitmap clears the image.
						qr_code_bmp = QRCodeEncoder.encodeVCodeAsBitmap(vcode, 360);				
					} catch (WriterException e) {
						e.printStackTrace();
					}	    

					code.setImageBitmap(qr_code_bmp);

				}
			});	
		} catch (Exception e) {

		} 
	}



	@Override
	public void applyStyle(HashMap<String, String> settings) {

	}


	@Override
	public void onUserLogout() {

	}

	@Override
	public void onMessageRecived(String componentId, String componentName, Object message) {


	}

	@Override
	public void onUserLogin(HashMap<String, String> session) {

	}

	@Override
	public void onParamsRequired() {
		// Answers with null, which the dispatcher counts as a reply without adding any pairs.
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
	}

	@Override
	public void onDataRequired(List<NameValuePair> params) {
	}
}
