/*
 * Shows one full-size image whose location comes from component data. onCreateView builds a
 * LinearLayout holding an ImageView and asks the data dispatcher for this component's data. The
 * reply arrives in onDataChanged as JSON; its "image" entry is turned into a CDN address sized to
 * the display and downloaded as an image response. The decoded drawable is then set on the
 * ImageView from the UI thread.
 */
package com.zentetix.framework.components;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.zentetix.framework.HttpBackgroundThread;
import com.zentetix.framework.UrlsFactory;
import com.zentetix.framework.Utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIAImageComponent extends MIABaseFragmentComponent {

	/**
	 * Created in onCreateView and read later by applyStyle and by the download callback, so both
	 * expect onCreateView to have run first.
	 */
	private ImageView image = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout container_layout = new LinearLayout(getActivity());
		container_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		image = new ImageView(getActivity());
		image.setLayoutParams(lpMain);
		image.setTag("image");

		super.onCreateView(inflater, container, savedInstanceState);

		container_layout.addView(image);

		// The request is made only after image is assigned, so a reply reaching onDataChanged
		// finds the view in place.
		onMIADataDispatcherListener.onRequestComponentData(component.getUid(), component.getTarget_uid());
		return container_layout;
	}

	@Override
	public void onParamsRequired() {
		onMIADataDispatcherListener.onParamsRetrived(component.getUid(), component.getTarget_uid(), null);
	}

	@Override
	public void applyStyle(HashMap<String, String> style) {
		// The style argument is not read; styling is left to the base class's applyStyleByView,
		// applied to the ImageView.
		applyStyleByView(image);
	}

	@Override
	public void onUserLogin(HashMap<String, String> credentials) {
		
	}

	@Override
	public void onUserLogout() {
		
	}

	@Override
	public void onDataRequired(List<NameValuePair> data) {
		
	}

	@Override
	public void onMessageRecived(String uid, String action, Object object) {
		
	}

	@Override
	public void onDataChanged(String tag, String data) {
		Gson gson = new Gson();
		HashMap<?, ?> map = gson.fromJson(data, HashMap.class);
		// The JSON must be an object with a string "image" entry, for example
		// {"image":"banner.png"}; a non-string value fails this cast.
		String image_name = (String) map.get("image");
		
		
		image_name = UrlsFactory.getCdnUrl(image_name, Utils.getDisplayWidth(getActivity()),Utils.getDisplayHeight(getActivity()));
		
		HttpBackgroundThread download_image = new HttpBackgroundThread(getActivity(), image_name, new HttpBackgroundThread.OnDownloadListener() {

			@Override
			public void onJSONDwonloadListener(Object result, Class<?> requested_data_type, String url) {

			}

			@Override
			public void onImageDownloadComplete(InputStream in, String source, int array_size, int actual_pos, String tag) {
				// Decoding runs on the callback's thread, and only the view update is posted to
				// the UI thread, since views may only be touched there.
				Drawable img = Drawable.createFromStream(in, null);
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						image.setImageDrawable(img);
					}
				});
				
			}

			@Override
			public void onErrorListener(String errorMessage, int data_type, String url) {
				
			}
		});
		download_image.setReq_mode("GET");
		download_image.setResp_type(HttpBackgroundThread.RESP_TYPE_IMAGE);
		download_image.run();
	}

}
