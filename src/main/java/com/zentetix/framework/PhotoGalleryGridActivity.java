/*
 * Shows a gallery's photos as a grid of square thumbnails, three per row. The file names come
 * either from the "imageList" extra, which is shown at once, or from a server request for the
 * gallery id "Gid" made by PhotosTask. The task posts its parsed names to the UI thread, where
 * they replace mImages before showPhotos builds the adapter. mImages is shared by the adapter, the
 * tap handler and the task, while mGid decides whether a tap passes the viewer the gallery id or
 * the name list. The retry button runs load again, which re-checks the network and cancels any
 * earlier task.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid of the photos of a gallery: of the gallery "Gid" (GET getgalleries&amp;uniqid=&lt;Gid&gt;, a
 * JSON array of photos with their "image" file names) or of the file names in "imageList". A tap
 * opens PhotoGalleryViewPagerActivity on that photo (extras Gid or imageList, position,
 * parent_view "gridview", adMap).
 */
public final class PhotoGalleryGridActivity extends ZenteTixActivity {

	/**
	 * Each thumbnail's side is the device width divided by this. For example, 1080 px / 3 = 360
	 * px, and that side also goes into the CDN address.
	 */
	private static final int COLUMNS = 3;

	private GridView mGrid;
	/**
	 * Stays empty when the grid shows the imageList extra; the tap handler tests it to choose
	 * which extra to pass.
	 */
	private String mGid = "";
	private ArrayList<String> mImages = new ArrayList<String>();
	private PhotosTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_grid_layout, R.id.gallery_grid);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		if (IPConstants.app_settings.containsKey("app_custom_photo_gallery_bg"))
			bgContainer.loadImage(IPConstants.app_settings.get("app_custom_photo_gallery_bg"), true, null);

		mGrid = (GridView) findViewById(R.id.gallery_grid);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
				// With a gallery id, the viewer gets only the id and must load the photos itself;
				// otherwise it gets the names already in mImages.
				if (Utils.isNotEmpty(mGid))
					intent.putExtra("Gid", mGid);
				else
					intent.putExtra("imageList", mImages);
				intent.putExtra("position", position);
				intent.putExtra("parent_view", "gridview");
				intent.putExtra("adMap", adMap);
				startActivity(intent);
			}
		});
		tvRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				offlineBody.setVisibility(View.GONE);
				showPBar();
				load();
			}
		});

		// imageList is checked first, so when both extras are present Gid is ignored. A null list
		// keeps the empty mImages, and showPhotos then shows "nodata".
		if (in.hasExtra("imageList")) {
			ArrayList<String> images = in.getStringArrayListExtra("imageList");
			if (images != null)
				mImages = images;
			showPhotos();
		} else {
			// When this gives an empty id, load does no request and shows the current, empty,
			// mImages as "nodata".
			mGid = in.getStringExtra("Gid");
			load();
		}
	}

	/** Requests the photos of mGid, or shows the error view when offline. */
	private void load() {
		// The network is checked before the gallery id, so when offline even an empty id shows
		// "nonet" rather than "nodata".
		if (!haveNetConnection()) {
			haveNet = false;
			handleExceptions(mGrid, offlineBody, pBarLayout, "nonet");
			return;
		}
		haveNet = true;
		if (Utils.isEmpty(mGid)) {
			showPhotos();
			return;
		}
		// Cancelling the earlier task makes its isCancelled check skip its result, so a retry
		// cannot be overwritten by a stale answer.
		if (mTask != null)
			mTask.cancel(true);
		mTask = new PhotosTask();
		// A rejected start is only logged; no error view is shown for it.
		try {
			mTask.run(mTask.setupRequest());
		} catch (RejectedExecutionException e) {
			Logger.logD(PhotoGalleryGridActivity.class.getSimpleName(), e);
		}
	}

	/** Fills the grid with mImages, or shows "nodata" when there are none. */
	private void showPhotos() {
		dismissPBar();
		// An empty list, from either source, shows the "nodata" view instead of an empty grid.
		if (mImages.isEmpty()) {
			handleExceptions(mGrid, offlineBody, pBarLayout, "nodata");
			return;
		}
		offlineBody.setVisibility(View.GONE);
		// A new adapter is made on each call, with the side recomputed from the current device
		// width.
		mGrid.setAdapter(new ThumbsAdapter(getDeviceWidth() / COLUMNS));
		mGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * @return the "image" file names of the JSON array of photos, or null when it is no such array
	 */
	private static ArrayList<String> parsePhotos(String json) {
		// An empty answer returns null, the same as an unparsable one, so the task shows "nodata"
		// in both cases.
		if (Utils.isEmpty(json))
			return null;
		try {
			JSONArray photos = new JSONArray(json);
			ArrayList<String> images = new ArrayList<String>();
			// Entries that are not objects or have no "image" are skipped, so a valid array can
			// still give an empty list, which showPhotos shows as "nodata".
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.optJSONObject(i);
				if (photo != null && Utils.isNotEmpty(photo.optString("image")))
					images.add(photo.optString("image"));
			}
			return images;
		} catch (Exception e) {
			Logger.logD(PhotoGalleryGridActivity.class.getSimpleName(), e);
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		if (mTask != null)
			mTask.cancel(true);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session started by the registration in onStart.
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerFlurryAgent(this);
	}

	/**
	 * Square thumbnails (base_cdn + user id + "/&lt;side&gt;x&lt;side&gt;c/" + file name).
	 */
	private class ThumbsAdapter extends BaseAdapter {

		/**
		 * Thumbnail side in pixels, used both for the cell height and for the size part of the CDN
		 * address.
		 */
		private final int mSide;
		private final ImageLoader mLoader = ImageLoader.getInstance();
		private final DisplayImageOptions mOptions;

		ThumbsAdapter(int side) {
			mSide = side;
			// The image loader is shared by the whole process; it is set up with defaults only if
			// nothing has set it up yet.
			if (!mLoader.isInited())
				mLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
			mOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(ImageUtils.getAppIcon(mContext))
					.showImageOnFail(ImageUtils.getAppIcon(mContext))
					.cacheInMemory(true).cacheOnDisc(true).build();
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are; only new cells get the scale type and the
			// fixed height mSide, while the width comes from the grid column.
			ImageView thumb = (ImageView) convertView;
			if (thumb == null) {
				thumb = new ImageView(getActivity());
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				thumb.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mSide));
			}
			String url = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id()
					+ "/" + mSide + "x" + mSide + "c/" + mImages.get(position);
			mLoader.displayImage(url, thumb, mOptions);
			return thumb;
		}
	}

	/**
	 * Fetches the photos of the gallery and shows them.
	 */
	private class PhotosTask extends AsyncTask<String, Void, Void> {

		PhotosTask() {
			super(PhotoGalleryGridActivity.this, false);
		}

		@Override
		public String setupRequest() {
			return getBaseUrl("getgalleries") + "&uniqid=" + mGid;
		}

		@Override
		protected Void doInBackground(String... urls) {
			Log("URL CALLED: " + urls[0]);
			// This runs off the UI thread, so the result is handed to runOnUiThread; views and
			// mImages are only changed there.
			final ArrayList<String> images = parsePhotos(queryRESTurl(getActivity(), urls[0], offlineBody, pBarLayout));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cancellation is checked at the point the result is applied, because the
					// request may finish after the task was cancelled by a retry or onDestroy.
					if (isCancelled())
						return;
					if (images == null) {
						handleExceptions(mGrid, offlineBody, pBarLayout, "nodata");
					} else {
						mImages = images;
						showPhotos();
					}
				}
			});
			return null;
		}

		@Override
		public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
		}
	}
}
