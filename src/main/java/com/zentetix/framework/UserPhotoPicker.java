package com.zentetix.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * "Add your photo" row of a detail screen: a tap lets the signed-in user take a photo or pick one
 * from the gallery (through the host activity), which is then sent to the user gallery of the
 * item. The host forwards its activity results and its destruction through
 * {@link #getActivityListener()}.
 */
public class UserPhotoPicker extends LinearLayout {

	/** Told when a photo cannot be taken or sent; status 100: the user must sign in first. */
	public interface OnUserPhotoPickerListener {
		void onError(int status, String error);
	}

	/** What the host activity hands on to the picker. */
	public interface ActivityListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);

		void onActivityDestroy();
	}

	public static final int STATUS_LOGIN_REQUIRED = 100;
	/** Request code of the camera / gallery chooser (16 bits, as FragmentActivity requires). */
	public static final int REQUEST_PICK_PHOTO = 0x2f1;

	/** Upload service of a user gallery: {@code <API>/<folder>/upload.php}. */
	private static final String UPLOAD_BASE_URL = "http://api.builder.example/v2/";
	private static final String BOUNDARY = "----UserPhotoPickerBoundary";

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ImageView mUserImage;
	private TextView mLabel;
	private OnUserPhotoPickerListener mListener;
	private String mUserId, mContentId, mFolder, mSection, mToken;
	private Thread mUpload;
	private boolean mDestroyed;

	private final ActivityListener mActivityListener = new ActivityListener() {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
				upload(data);
			}
		}

		@Override
		public void onActivityDestroy() {
			mDestroyed = true;
			mListener = null;
			if (mUpload != null) {
				mUpload.interrupt();
			}
		}
	};

	public UserPhotoPicker(Context context) {
		super(context);
		init();
	}

	public UserPhotoPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int size = Math.round(40 * getResources().getDisplayMetrics().density);
		mUserImage = new ImageView(getContext());
		mUserImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mUserImage, new LayoutParams(size, size));
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.user_photo_picker_label);
		mLabel.setPadding(size / 4, 0, 0, 0);
		addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPhoto();
			}
		});
	}

	public void setOnUserPhotoPickerListener(OnUserPhotoPickerListener listener) {
		mListener = listener;
	}

	/**
	 * @param userId the app's user id at the content server
	 * @param contentId the item the photo belongs to
	 * @param folder the gallery kind ("usergallery")
	 * @param section the item's section ("events")
	 * @param token the session token; empty or null when nobody is signed in
	 */
	public void setup(String userId, String contentId, String folder, String section, String token) {
		mUserId = userId;
		mContentId = contentId;
		mFolder = folder;
		mSection = section;
		mToken = token;
	}

	/** Shows the picture at the URL beside the label. */
	public void setUserImage(String url) {
		if (Utils.isEmpty(url)) {
			return;
		}
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(getContext().getApplicationContext()));
		}
		loader.displayImage(url, mUserImage);
	}

	public void setLabel(String label) {
		mLabel.setText(label);
	}

	public ActivityListener getActivityListener() {
		return mActivityListener;
	}

	/** Opens the chooser of the camera and the gallery, or asks for a sign-in first. */
	private void pickPhoto() {
		if (Utils.isEmpty(mToken)) {
			fail(STATUS_LOGIN_REQUIRED, "login required");
			return;
		}
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
		gallery.setType("image/*");
		Intent chooser = Intent.createChooser(gallery, getContext().getString(R.string.user_photo_picker_choose));
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE) });
		try {
			((Activity) getContext()).startActivityForResult(chooser, REQUEST_PICK_PHOTO);
		} catch (ActivityNotFoundException e) {
			fail(-1, e.getMessage());
		}
	}

	/** Sends the picked photo (a content URI) or the camera's picture (extra "data") off the UI thread. */
	private void upload(final Intent data) {
		mUpload = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] photo = readPhoto(data);
					if (photo == null) {
						fail(-1, "no photo");
						return;
					}
					final int status = post(photo);
					if (status == HttpURLConnection.HTTP_OK) {
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!mDestroyed) {
									Toast.makeText(getContext(), R.string.user_photo_picker_sent, Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						fail(status, "upload failed");
					}
				} catch (IOException e) {
					fail(-1, e.getMessage());
				}
			}
		});
		mUpload.start();
	}

	private byte[] readPhoto(Intent data) throws IOException {
		if (data.getData() != null) {
			InputStream in = getContext().getContentResolver().openInputStream(data.getData());
			if (in == null) {
				return null;
			}
			try {
				return IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		}
		Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
		if (thumb instanceof Bitmap) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 90, out);
			return out.toByteArray();
		}
		return null;
	}

	/** POSTs the photo as multipart form data; returns the HTTP status. */
	private int post(byte[] photo) throws IOException {
		String url = UPLOAD_BASE_URL + mFolder + "/upload.php?userid=" + enc(mUserId) + "&section=" + enc(mSection) + "&contentid="
				+ enc(mContentId) + "&token=" + enc(mToken);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = connection.getOutputStream();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			out.write(photo);
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	private static String enc(String value) throws IOException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	/** Tells the listener on the UI thread. */
	private void fail(final int status, final String error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null && !mDestroyed) {
					mListener.onError(status, error);
				}
			}
		});
	}
}
