/*
 * Each page is a VideoPageFragment that getItem creates through newInstance. The page's video map
 * travels in the fragment's argument Bundle, and onCreateView rebuilds the page from it in code: a
 * black FrameLayout holding a center-cropped thumbnail, with the name on a strip along the bottom.
 * The thumbnail is fetched by Universal Image Loader, which is initialised here if nothing has
 * done so yet.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager of the videos embedded in a detail screen (News, Event, Service), one page per video of
 * mVideoGallerys: its thumbnail ("image", a CDN file name or a full URL) under its "name"; a tap
 * opens its "videourl" in the video app or browser.
 */
public class EmbededVideoGalleryPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Kept as passed, not copied; a null list gives zero pages.
	 */
	private final ArrayList<HashMap<String, String>> mVideos;

	public EmbededVideoGalleryPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> videos) {
		super(fm);
		mVideos = videos;
	}

	@Override
	public Fragment getItem(int position) {
		// The pager asks only for positions from 0 to getCount() - 1, and every call builds a
		// fresh fragment for that video.
		return VideoPageFragment.newInstance(mVideos.get(position));
	}

	@Override
	public int getCount() {
		return mVideos == null ? 0 : mVideos.size();
	}

	/**
	 * One embedded video.
	 */
	public static class VideoPageFragment extends Fragment {

		private static final String ARG_VIDEO = "video";

		static VideoPageFragment newInstance(HashMap<String, String> video) {
			VideoPageFragment fragment = new VideoPageFragment();
			Bundle args = new Bundle();
			// The map goes into the arguments rather than a field so that the framework can
			// recreate the fragment from its Bundle after a restore; HashMap is Serializable.
			args.putSerializable(ARG_VIDEO, video);
			fragment.setArguments(args);
			return fragment;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final HashMap<String, String> video = (HashMap<String, String>) getArguments().getSerializable(ARG_VIDEO);

			FrameLayout page = new FrameLayout(getActivity());
			page.setBackgroundColor(Color.BLACK);

			ImageView thumb = new ImageView(getActivity());
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			page.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			TextView name = new TextView(getActivity());
			name.setTextColor(Color.WHITE);
			// ARGB black at alpha 0x99, so the white name stays readable over any thumbnail.
			name.setBackgroundColor(0x99000000);
			name.setPadding(10, 5, 10, 5);
			name.setText(video.get("name") == null ? "" : video.get("name"));
			page.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

			String image = video.get("image");
			if (Utils.isNotEmpty(image)) {
				// Values starting with "http" are used as they stand; otherwise, for image "a.jpg"
				// and a 720-pixel display, the URL is base_cdn + user id + "/720x0/a.jpg".
				String url = image.startsWith("http") ? image : IPConstants.app_settings.get("base_cdn")
						+ MainApplication.getResourceDescriptor().getUser_id() + "/"
						+ Utils.getDisplayWidth(getActivity()) + "x0/" + image;
				ImageLoader loader = ImageLoader.getInstance();
				// displayImage needs an initialised loader, so the first use sets one up with the
				// default configuration on the application context.
				if (!loader.isInited())
					loader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
				loader.displayImage(url, thumb);
			}

			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String videoUrl = video.get("videourl");
					if (Utils.isEmpty(videoUrl))
						return;
					// The catch covers, for example, no installed app handling the URL; the tap is
					// then only logged.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(videoUrl))));
					} catch (Exception e) {
						Logger.logD(EmbededVideoGalleryPagerAdapter.class.getSimpleName(), e);
					}
				}
			});
			return page;
		}
	}
}
