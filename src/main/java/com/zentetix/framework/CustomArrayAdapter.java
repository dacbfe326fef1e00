package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the app's list adapters. Rows come either from a list of SectionListItem (mObjDataSet)
 * or from a list of row maps (mDataSet), whichever constructor was used; list positions are the
 * item ids. Rows alternate between two view types, 0 and 1, so subclasses can index two-element
 * style arrays (e.g. alternate row colours) with getItemViewType. Subclasses call init() from
 * their constructors.
 */
public abstract class CustomArrayAdapter extends BaseAdapter {

	/** FontAwesome "chevron-right", the arrow when app_arrow_svc_ico gives none */
	protected static final String ICON_DISCLOSURE = "f054";
	/** Side of the row picture (dp) when app_std_table_row_image_width/height are unset */
	private static final int DEFAULT_PICTURE_SIZE = 60;

	protected Context mContext;
	protected LayoutInflater mInflater;
	/** Row layout resource */
	protected int mRowLayout;
	protected CopyOnWriteArrayList<SectionListItem> mObjDataSet;
	protected CopyOnWriteArrayList<ConcurrentHashMap<String, String>> mDataSet;
	/** Alpha (0 transparent .. 255 opaque) that subclasses give their row background drawables */
	protected int alpha = 255;
	protected float mDensity;
	protected ImageLoader mImageLoader;
	/** app_has_image_icon is "yes": the labels get image icons instead of font icons */
	protected boolean hasLabelImage;
	protected boolean hasNet, wantGPS;
	protected GPSTracker gpsTracker;
	protected int position;
	/**
	 * Per view type (0 row, 1 alternate row): the setting's colour, and the colour of
	 * "&lt;setting&gt;_alternate" (the setting's own when that is unset); empty when the setting
	 * is unset (app_std_title_table_color,
	 * app_std_subtitle_table_color, app_std_subtitle_extra_table_color, app_std_label_color).
	 */
	protected int[] title_colors, subtitle_colors, subtitle_extra_colors, label_colors;
	/** Colours of the font label icons (detail_view_label_color[_alternate]) per view type */
	protected List<Integer> listLabelColors = new ArrayList<Integer>();
	/** Row backgrounds per view type (app_std_row_table_color / app_std_row_table_alternate_color) */
	protected ColorDrawable[] colorDrawables;
	/** Row background images per view type; empty when there are none, entries may be null */
	protected List<BitmapDrawable> rowBackgrounds = new ArrayList<BitmapDrawable>();
	/** Disclosure arrows (app_arrow_svc_ico[_alternate]) per view type; empty when there is none */
	protected List<BitmapDrawable> disclosureIcons = new ArrayList<BitmapDrawable>();
	/** Background of the distance label; null: the rows build their own */
	protected Drawable distanceBg;
	/** Row picture size in px and its image options, read by initRowPicture() */
	protected int mPictureWidth, mPictureHeight;
	protected DisplayImageOptions mImageOptions;

	public CustomArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<SectionListItem> items) {
		this(context, rowLayout);
		mObjDataSet = items;
	}

	/**
	 * @param unused every caller passes ""; it is not read
	 */
	public CustomArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, String unused) {
		this(context, rowLayout);
		mDataSet = dataSet;
	}

	/**
	 * Rows that show the distance to the user when wantGPS, hasNet and the tracker has a fix.
	 *
	 * @param unused every caller passes ""; it is not read
	 */
	public CustomArrayAdapter(Context context, int rowLayout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataSet, boolean wantGPS,
			boolean hasNet, GPSTracker gpsTracker, String unused) {
		this(context, rowLayout, dataSet, unused);
		this.wantGPS = wantGPS;
		this.hasNet = hasNet;
		this.gpsTracker = gpsTracker;
	}

	private CustomArrayAdapter(Context context, int rowLayout) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mRowLayout = rowLayout;
		mDensity = context.getResources().getDisplayMetrics().density;
		mImageLoader = ImageLoader.getInstance();
		if (!mImageLoader.isInited())
			mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		readRowStyles();
	}

	/** Reads the row styles of the settings (see the fields). */
	private void readRowStyles() {
		Map<String, String> settings = IPConstants.app_settings != null ? IPConstants.app_settings
				: new java.util.HashMap<String, String>();
		hasLabelImage = "yes".equalsIgnoreCase(settings.get("app_has_image_icon"));
		title_colors = colorsOf("app_std_title_table_color");
		subtitle_colors = colorsOf("app_std_subtitle_table_color");
		subtitle_extra_colors = colorsOf("app_std_subtitle_extra_table_color");
		label_colors = colorsOf("app_std_label_color");
		for (int color : colorsOf("detail_view_label_color"))
			listLabelColors.add(color);

		int row = colorOf(settings.get("app_std_row_table_color"), Color.TRANSPARENT);
		int alternate = colorOf(settings.get("app_std_row_table_alternate_color"), row);
		colorDrawables = new ColorDrawable[] { new ColorDrawable(row), new ColorDrawable(alternate) };

		if (Utils.isNotEmpty(settings.get("app_arrow_svc_ico"))) {
			BitmapDrawable arrow = (BitmapDrawable) BitmapLoader.getImage(settings.get("app_arrow_svc_ico"), mContext);
			BitmapDrawable arrowAlternate = arrow;
			if (Utils.isNotEmpty(settings.get("app_arrow_svc_ico_alternate")))
				arrowAlternate = (BitmapDrawable) BitmapLoader.getImage(settings.get("app_arrow_svc_ico_alternate"), mContext);
			if (arrow != null) {
				disclosureIcons.add(arrow);
				disclosureIcons.add(arrowAlternate != null ? arrowAlternate : arrow);
			}
		}
	}

	/**
	 * Per view type: the colour of the setting, and of its "_alternate" (the setting's own colour
	 * when that is unset); empty when the setting is unset.
	 */
	private int[] colorsOf(String key) {
		if (IPConstants.app_settings == null)
			return new int[0];
		String value = IPConstants.app_settings.get(key);
		if (Utils.isEmpty(value))
			return new int[0];
		int color = colorOf(value, Color.TRANSPARENT);
		String alternate = IPConstants.app_settings.get(key + "_alternate");
		return new int[] { color, colorOf(alternate, color) };
	}

	/** "clear" is transparent; an empty or bad value gives the fallback. */
	private static int colorOf(String value, int fallback) {
		if (Utils.isEmpty(value))
			return fallback;
		if (value.equalsIgnoreCase("clear"))
			return Color.TRANSPARENT;
		try {
			return ColorParser.parseColor(value);
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Appends a row of the map data set. */
	public void add(ConcurrentHashMap<String, String> row) {
		mDataSet.add(row);
		notifyDataSetChanged();
	}

	/** Empties the data set (the list the adapter was made with). */
	public void clear() {
		if (mObjDataSet != null)
			mObjDataSet.clear();
		if (mDataSet != null)
			mDataSet.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mObjDataSet != null)
			return mObjDataSet.size();
		return mDataSet == null ? 0 : mDataSet.size();
	}

	@Override
	public Object getItem(int position) {
		if (mObjDataSet != null)
			return mObjDataSet.get(position);
		return mDataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/** 0 for even positions, 1 for odd ones. */
	@Override
	public int getItemViewType(int position) {
		return position % 2;
	}

	/** Row position of the map data set: convertView or a new row (newView), styled and bound. */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = newView(parent);
		setCustomView(convertView, getItemViewType(position), mDataSet.get(position));
		return convertView;
	}

	/**
	 * Reads the row picture's size (app_std_table_row_image_width x _height dp, DEFAULT_PICTURE_SIZE
	 * when unset or no number) and its options: the app icon when there is no picture or it fails.
	 */
	protected void initRowPicture() {
		mPictureWidth = Math.round(pictureSize("app_std_table_row_image_width") * mDensity);
		mPictureHeight = Math.round(pictureSize("app_std_table_row_image_height") * mDensity);
		BitmapDrawable appIcon = ImageUtils.getAppIcon(mContext);
		mImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(appIcon)
				.showImageOnFail(appIcon).cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** The setting as a number of dp, DEFAULT_PICTURE_SIZE when it is unset or no number. */
	private static int pictureSize(String key) {
		try {
			return Integer.parseInt(IPConstants.app_settings.get(key));
		} catch (NumberFormatException e) {
			return DEFAULT_PICTURE_SIZE;
		}
	}

	/** Gives the picture (in a RelativeLayout) the size read by initRowPicture(). */
	protected void sizeRowPicture(ImageView picture) {
		RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) picture.getLayoutParams();
		pictureParams.width = mPictureWidth;
		pictureParams.height = mPictureHeight;
		picture.setLayoutParams(pictureParams);
	}

	/** The CDN address of image cropped to width x height px: base_cdn + user id + "/&lt;w&gt;x&lt;h&gt;c/" + image; "" without an image. */
	protected static String pictureUrl(String image, int width, int height) {
		return Utils.isEmpty(image) ? "" : IPConstants.app_settings.get("base_cdn")
				+ MainApplication.getResourceDescriptor().getUser_id() + "/" + width + "x" + height + "c/" + image;
	}

	/** Per-row picture options of the product and location rows: the app icon without a picture, reset before loading. */
	protected DisplayImageOptions resettingImageOptions(int delayBeforeLoading) {
		return new DisplayImageOptions.Builder().showImageForEmptyUri(ImageUtils.getAppIcon(mContext))
				.resetViewBeforeLoading(true).delayBeforeLoading(delayBeforeLoading).cacheInMemory(false)
				.cacheOnDisc(true).build();
	}

	/** Gives the views the font the setting fontKey names, when the settings have that key. */
	protected void setFont(String fontKey, TextView... views) {
		if (IPConstants.app_settings.containsKey(fontKey)) {
			Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get(fontKey));
			for (TextView view : views)
				view.setTypeface(font);
		}
	}

	/** Gives the view the text size of the setting sizeKey, when the settings have that key. */
	protected void setTextSize(TextView view, String sizeKey) {
		if (IPConstants.app_settings.containsKey(sizeKey))
			view.setTextSize(FontManager.getInstance(mContext).parseTextSize(IPConstants.app_settings.get(sizeKey)));
	}

	/** Gives the views colors[type] when the colours are set (see title_colors). */
	protected static void setTextColor(int[] colors, int type, TextView... views) {
		if (colors.length > type) {
			for (TextView view : views)
				view.setTextColor(colors[type]);
		}
	}

	/**
	 * Background of view type type: its row image in rowBg (the container without background), else
	 * a copy of its row colour at alpha on the container (rowBg without image).
	 */
	@SuppressWarnings("deprecation")
	protected void setRowBackground(int type, View rowContainer, ImageView rowBg) {
		BitmapDrawable rowImage = rowBackgrounds.size() > type ? rowBackgrounds.get(type) : null;
		if (rowImage != null) {
			rowBg.setImageDrawable(rowImage);
			rowContainer.setBackgroundDrawable(null);
		} else {
			rowBg.setImageDrawable(null);
			ColorDrawable color = new ColorDrawable(colorDrawables[type].getColor());
			color.setAlpha(alpha);
			rowContainer.setBackgroundDrawable(color);
		}
	}

	/**
	 * Arrow of view type type: its disclosure image (the font arrow GONE), else the font arrow shown
	 * in arrowColor (no image).
	 */
	protected void setDisclosure(int type, ImageView disclosureIcon, AwesomeTextView disclosureTvIcon, int arrowColor) {
		if (disclosureIcons.size() > type) {
			disclosureIcon.setImageDrawable(disclosureIcons.get(type));
			disclosureTvIcon.setVisibility(View.GONE);
		} else {
			disclosureIcon.setImageDrawable(null);
			disclosureTvIcon.setVisibility(View.VISIBLE);
			disclosureTvIcon.setIconColor(arrowColor);
		}
	}

	/** The text, or GONE when it is empty. */
	protected static void setOptionalText(TextView view, String text) {
		if (Utils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	/** The value of the first key the row has a non-empty value for, or "". */
	protected static String valueOf(Map<String, String> row, String... keys) {
		for (String key : keys) {
			if (Utils.isNotEmpty(row.get(key)))
				return row.get(key);
		}
		return "";
	}

	/** The row title, upper-cased when app_std_title_table_uppercase is yes. */
	protected static String tableTitle(String title) {
		return "yes".equalsIgnoreCase(IPConstants.app_settings.get("app_std_title_table_uppercase")) ? title.toUpperCase() : title;
	}

	/** True when the rows may show distances: wanted, online, and the tracker has a fix. */
	protected boolean showsDistances() {
		return hasNet && wantGPS && gpsTracker != null
				&& !(gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0);
	}

	/** Reads the settings the rows need; called by subclass constructors. */
	public abstract void init();

	/** Inflates mRowLayout for a new row and prepares its view holder. */
	protected abstract View newView(ViewGroup parent);

	/** Applies the style of view type type to row v, then binds currentItem. */
	protected abstract void setCustomView(View v, int type, Map<String, String> currentItem);

	/** Puts the values of currentItem into the row view. */
	protected abstract void bindView(View view, Map<String, String> currentItem);

	public abstract Object resolveLayoutItems(Object holder, View view);
}
