/*
 * Supplies one fragment per photo map to a pager. FragmentStatePagerAdapter can destroy a page's
 * fragment and later restore it, so each page's map travels in the fragment's arguments, and a
 * restored fragment rebuilds its page from them. Each page is built in code: a black frame holding
 * the fitted picture, a centred spinner that is hidden when loading ends, and, when the photo has
 * a name, a caption along the bottom.
 */
package com.zentetix.framework;

import android.graphics.Color;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of PhotoGalleryViewPagerActivity, one per photo: the picture at its "url" (a full address)
 * fitted to the page, with its "name" under it when it has one.
 */
public class PhotoGalleryViewPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Kept without copying. getCount treats null as zero pages, while getItem assumes a non-null
	 * list and a position within it.
	 */
	private final ArrayList<HashMap<String, String>> mPhotos;

	public PhotoGalleryViewPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> photos) {
		super(fm);
		mPhotos = photos;
	}

	@Override
	public Fragment getItem(int position) {
		return PhotoPageFragment.newInstance(mPhotos.get(position));
	}

	@Override
	public int getCount() {
		return mPhotos == null ? 0 : mPhotos.size();
	}

	/**
	 * One photo.
	 */
	public static class PhotoPageFragment extends Fragment {

		private static final String ARG_PHOTO = "photo";

		static PhotoPageFragment newInstance(HashMap<String, String> photo) {
			PhotoPageFragment fragment = new PhotoPageFragment();
			Bundle args = new Bundle();
			// The map is stored as a Serializable, which HashMap is, so it survives the pager
			// saving and restoring fragment state.
			args.putSerializable(ARG_PHOTO, photo);
			fragment.setArguments(args);
			return fragment;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The unchecked cast relies on the arguments having been set by newInstance.
			HashMap<String, String> photo = (HashMap<String, String>) getArguments().getSerializable(ARG_PHOTO);

			FrameLayout page = new FrameLayout(getActivity());
			page.setBackgroundColor(Color.BLACK);

			ImageView picture = new ImageView(getActivity());
			picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Added first, because FrameLayout draws later children on top, so the spinner and
			// caption appear over the picture.
			page.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			final ProgressBar progress = new ProgressBar(getActivity());
			page.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			String name = photo.get("name");
			if (Utils.isNotEmpty(name)) {
				TextView caption = new TextView(getActivity());
				caption.setTextColor(Color.WHITE);
				// A black background at alpha 0x99, about 60% opaque, so the white caption stays
				// readable over any picture.
				caption.setBackgroundColor(0x99000000);
				caption.setPadding(10, 5, 10, 5);
				caption.setText(name);
				page.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}

			String url = photo.get("url");
			// With no address there is nothing to load, so the spinner is hidden at once and the
			// app icon is shown.
			if (Utils.isEmpty(url)) {
				progress.setVisibility(View.GONE);
				picture.setImageDrawable(ImageUtils.getAppIcon(getActivity()));
			} else {
				ImageLoader loader = ImageLoader.getInstance();
				// The loader is shared by the whole process and is set up with defaults only if
				// nothing has set it up yet.
				if (!loader.isInited())
					loader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnFail(ImageUtils.getAppIcon(getActivity()))
						.cacheInMemory(true).cacheOnDisc(true).build();
				// The spinner is hidden on both success and failure; on failure the app icon from
				// the options is shown.
				loader.displayImage(url, picture, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, android.graphics.Bitmap loadedImage) {
						progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						progress.setVisibility(View.GONE);
					}
				});
			}
			return page;
		}
	}
}
