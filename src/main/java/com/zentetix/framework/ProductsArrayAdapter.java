/*
 * Binds product maps to list rows. newView inflates a row once, keeps its widgets in a ViewHolder
 * stored as the view's plain tag, and applies the setting-driven fonts, picture size and distance
 * badge style. setCustomView then colours the row for its view type, picks image or font label
 * icons, and calls bindView. bindView fills the texts, chooses between the distance badge and the
 * arrow, and loads the CDN picture. Both read the holder back from the tag, so they need a view
 * made by newView. The per-type icon lists are filled in init from app_settings and indexed by
 * view type.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapter for product rows (products and e-commerce products): picture, title, subtitle, a
 * price and a category label with their icons, and the distance or a disclosure arrow on the right.
 * Rows are the list's maps (title, subtitle, price, category, image, distance, uniqueid).
 */
public final class ProductsArrayAdapter extends CustomArrayAdapter {

	/** Image icons of the labels per view type (app_price_svc_ico, app_category_svc_ico [_alternate]) */
	private ArrayList<BitmapDrawable> priceIcons = new ArrayList<BitmapDrawable>();
	/**
	 * Each addIcons call appends a pair (type 0, then type 1) or nothing, so setCustomView's size
	 * checks decide whether a type has an image icon.
	 */
	private ArrayList<BitmapDrawable> categoryIcons = new ArrayList<BitmapDrawable>();

	public ProductsArrayAdapter(Context context, int layout,
			CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data, boolean wantGps, boolean hasNet,
			GPSTracker gps) {
		// init runs only after the base constructor has returned, so it can read the base class's
		// fields.
		super(context, layout, data, wantGps, hasNet, gps, "");
		init();
	}

	@Override
	public void init() {
		// Without label images both lists stay empty, and setCustomView falls back to the font
		// icons because its size checks fail.
		if (hasLabelImage) {
			addIcons(priceIcons, "app_price_svc_ico");
			addIcons(categoryIcons, "app_category_svc_ico");
		}
	}

	/** The setting's icon for view type 0 and its "_alternate" (or the same) for type 1. */
	private void addIcons(ArrayList<BitmapDrawable> icons, String key) {
		String name = IPConstants.app_settings.get(key);
		// A missing or empty setting adds nothing, so every view type gets the font icon for this
		// label.
		if (Utils.isEmpty(name))
			return;
		// The cast expects the loader to return a BitmapDrawable for this name.
		BitmapDrawable icon = (BitmapDrawable) BitmapLoader.getImage(name, mContext);
		BitmapDrawable alternate = icon;
		if (Utils.isNotEmpty(IPConstants.app_settings.get(key + "_alternate")))
			alternate = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get(key + "_alternate"), mContext);
		icons.add(icon);
		// If the alternate fails to load, the main icon is reused. With only app_price_svc_ico
		// set, the list becomes [icon, icon].
		icons.add(alternate != null ? alternate : icon);
	}

	/** The row, tagged with its uniqueid (R.id.uniqueid). */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The keyed setTag keeps the row's uniqueid next to the untagged ViewHolder without
		// replacing it.
		v.setTag(R.id.uniqueid, mDataSet.get(position).get("uniqueid"));
		return v;
	}

	@Override
	protected void setCustomView(View v, int type, Map<String, String> currentItem) {
		// v must come from newView, whose plain tag is the ViewHolder.
		ViewHolder holder = (ViewHolder) v.getTag();

		setTextColor(title_colors, type, holder.title);
		setTextColor(subtitle_colors, type, holder.subtitle);
		// Price and category share the label colours.
		setTextColor(label_colors, type, holder.price, holder.category);
		// Font icons are recoloured only when a label colour exists for this type; otherwise they
		// keep their layout colour.
		if (listLabelColors.size() > type) {
			holder.priceTvIcon.setIconColor(listLabelColors.get(type).intValue());
			holder.categoryTvIcon.setIconColor(listLabelColors.get(type).intValue());
		}

		// A background image for the type takes precedence; only without one does the row
		// container get the type's colour.
		BitmapDrawable bitmap = rowBackgrounds.size() > type ? rowBackgrounds.get(type) : null;
		if (bitmap != null) {
			holder.rowBg.setImageDrawable(bitmap);
		} else {
			ColorDrawable color = colorDrawables[type];
			// The drawable in colorDrawables is shared by every row of the type, and setAlpha
			// changes it in place, so they all show the same alpha.
			color.setAlpha(alpha);
			holder.rowContainer.setBackgroundDrawable(color);
		}

		// The image icon is used when label images are on and one was loaded for this type;
		// otherwise the font icon icon_price at size 13 is used. bindLabel decides which of the
		// two is visible.
		if (hasLabelImage && priceIcons.size() > type) {
			holder.priceIcon.setImageDrawable(priceIcons.get(type));
		} else {
			holder.priceTvIcon.setIconByKey("icon_price");
			holder.priceTvIcon.setIconSize(13);
		}
		if (hasLabelImage && categoryIcons.size() > type) {
			holder.categoryIcon.setImageDrawable(categoryIcons.get(type));
		} else {
			holder.categoryTvIcon.setIconByKey("icon_category");
			holder.categoryTvIcon.setIconSize(13);
		}
		// Without a disclosure image for the type, the arrow keeps the layout's drawable.
		if (disclosureIcons.size() > type)
			holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));

		// Content is bound after styling, so each bind ends with the item's own values.
		bindView(v, currentItem);
	}

	@Override
	protected View newView(ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself.
		View v = mInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.smallpic = (ImageView) v.findViewById(R.id.smallpic);
		holder.title = (TextView) v.findViewById(R.id.name);
		holder.subtitle = (TextView) v.findViewById(R.id.subtitle);
		holder.price = (TextView) v.findViewById(R.id.price);
		holder.category = (TextView) v.findViewById(R.id.category);
		holder.priceIcon = (ImageView) v.findViewById(R.id.row_icon_1);
		holder.categoryIcon = (ImageView) v.findViewById(R.id.row_icon_2);
		holder.priceTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_1);
		holder.categoryTvIcon = (AwesomeTextView) v.findViewById(R.id.row_tvicon_2);
		holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
		holder.distance = (TextView) v.findViewById(R.id.distance);
		holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);
		holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);

		setFontAndSize(holder.title, "app_std_title_table_font_android", "app_std_title_table_size");
		setFontAndSize(holder.subtitle, "app_std_subtitle_table_font_android", "app_std_subtitle_table_size");
		// Category gets only a font; the null size key skips the size step.
		setFontAndSize(holder.category, "app_std_label_table_font_android", null);
		setFontAndSize(holder.price, "app_std_price_value_table_font_android", "app_std_price_value_table_size");

		// Picture of the settings' row image size (dp)
		String width = IPConstants.app_settings.get("app_std_table_row_image_width");
		String height = IPConstants.app_settings.get("app_std_table_row_image_height");
		// Both sizes must be numeric. dp values are scaled by mDensity: 60 dp at density 2.0 gives
		// 120 px.
		if (Utils.isNumericString(width) && Utils.isNumericString(height)) {
			// The cast expects smallpic to sit directly in a RelativeLayout.
			RelativeLayout.LayoutParams pictureParams = (RelativeLayout.LayoutParams) holder.smallpic.getLayoutParams();
			pictureParams.width = Math.round(Integer.parseInt(width) * mDensity);
			pictureParams.height = Math.round(Integer.parseInt(height) * mDensity);
			holder.smallpic.setLayoutParams(pictureParams);
		}

		// The badge shape is drawn only when both colours are set. A non-numeric or missing radius
		// gives 0, which means square corners.
		if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_distance_bg_color"))
				&& Utils.isNotEmpty(IPConstants.app_settings.get("app_std_distance_border_color"))) {
			float radius = Utils.isNumericString(IPConstants.app_settings.get("app_std_distance_border_radius"))
					? Float.parseFloat(IPConstants.app_settings.get("app_std_distance_border_radius")) : 0;
			GradientDrawable distanceBg = CustomGradientDrawable.getShapedDrawable(radius,
					ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_bg_color")),
					ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_border_color")), 1, null);
			holder.distance.setBackgroundDrawable(distanceBg);
		}
		// The text colour is set independently of the badge background.
		if (Utils.isNotEmpty(IPConstants.app_settings.get("app_std_distance_color")))
			holder.distance.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_distance_color")));

		// This plain tag is what setCustomView and bindView read back.
		v.setTag(holder);
		return v;
	}

	/** Applies the font file and the text size (sp) the settings name, when set and not empty. */
	private void setFontAndSize(TextView view, String fontKey, String sizeKey) {
		if (Utils.isNotEmpty(IPConstants.app_settings.get(fontKey))) {
			Typeface font = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get(fontKey));
			view.setTypeface(font);
		}
		// A size that is not a valid float is logged and ignored, so the layout's size stays.
		if (sizeKey != null && Utils.isNotEmpty(IPConstants.app_settings.get(sizeKey))) {
			try {
				view.setTextSize(Float.valueOf(IPConstants.app_settings.get(sizeKey)));
			} catch (NumberFormatException e) {
				Logger.logD(ProductsArrayAdapter.class.getSimpleName(), e);
			}
		}
	}

	@Override
	protected void bindView(View view, Map<String, String> currentItem) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.title.setText(tableTitle(valueOf(currentItem, "title")));
		setOptionalText(holder.subtitle, currentItem.get("subtitle"));

		String price = currentItem.get("price");
		// A null or whitespace-only price becomes empty, which bindLabel treats as hidden.
		bindLabel(holder.price, holder.priceIcon, holder.priceTvIcon, price == null ? "" : price.trim());
		String category = currentItem.get("category");
		bindLabel(holder.category, holder.categoryIcon, holder.categoryTvIcon,
				category == null ? "" : Utils.capitalizeFirstLetters(category.trim()));

		// The distance replaces the arrow when it is wanted, known and not 0.
		String distance = currentItem.get("distance");
		// A comma in the value, an empty value, or showsDistances() being false all mean the arrow
		// is shown; for example "1,5" shows the arrow.
		boolean showDistance = showsDistances() && Utils.isNotEmpty(distance) && !distance.contains(",");
		if (showDistance) {
			try {
				BigDecimal km = new BigDecimal(distance);
				// A zero value such as "0.00" hides the badge even though its text is still set
				// below.
				showDistance = km.signum() != 0;
				// The value goes through NumberUtils.round with two places and then gets the " Km"
				// suffix.
				holder.distance.setText(NumberUtils.round(km, 2, true).toString() + " Km");
			} catch (NumberFormatException e) {
				// Text such as "n/a" makes BigDecimal throw, so the arrow is shown instead.
				showDistance = false;
			}
		}
		// Exactly one of the badge and the arrow ends up visible.
		holder.distance.setVisibility(showDistance ? View.VISIBLE : View.GONE);
		holder.disclosureIcon.setVisibility(showDistance ? View.GONE : View.VISIBLE);

		// Picture: base_cdn + userid + "/<w>x<h>c/" + image, the app icon without an image
		String imageUrl = "";
		String image = currentItem.get("image");
		String width = IPConstants.app_settings.get("app_std_table_row_image_width");
		String height = IPConstants.app_settings.get("app_std_table_row_image_height");
		// A URL is built only when the item has an image and both size settings are numeric. The
		// segment is in px: 60x60 dp at density 1.5 gives "90x90c".
		if (Utils.isNotEmpty(image) && Utils.isNumericString(width) && Utils.isNumericString(height)) {
			String size = Math.round(Integer.parseInt(width) * mDensity) + "x"
					+ Math.round(Integer.parseInt(height) * mDensity) + "c";
			imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + size
					+ "/" + image.trim();
		}
		String border = IPConstants.app_settings.get("app_std_img_border_color");
		// The border colour goes only behind a real picture. Otherwise the background is set to
		// transparent 0x0, so a recycled row drops an old border.
		if (Utils.isNotEmpty(imageUrl) && Utils.isNotEmpty(border))
			holder.smallpic.setBackgroundColor(ColorParser.parseColor(border));
		else
			holder.smallpic.setBackgroundColor(0x0);

		// The loader is called even with an empty URL, so every bind hands the view to it.
		mImageLoader.displayImage(imageUrl, holder.smallpic, resettingImageOptions(500));
	}

	/** Shows text with its image or font icon, or hides all three for an empty text. */
	private void bindLabel(TextView label, ImageView icon, AwesomeTextView tvIcon, String text) {
		// A null or empty text hides the label and both of its icons.
		if (Utils.isEmpty(text)) {
			label.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			tvIcon.setVisibility(View.GONE);
			return;
		}
		label.setVisibility(View.VISIBLE);
		label.setText(text);
		// A value of "yes" (any case) hides both icons. Otherwise one icon shows: the image icon
		// with label images, the font icon without.
		boolean iconless = "yes".equalsIgnoreCase(IPConstants.app_settings.get("iconless_label_settings"));
		icon.setVisibility(!iconless && hasLabelImage ? View.VISIBLE : View.GONE);
		tvIcon.setVisibility(!iconless && !hasLabelImage ? View.VISIBLE : View.GONE);
	}

	@Override
	public Object resolveLayoutItems(Object holder, View view) {
		// This adapter keeps its widgets in ViewHolder, so it returns no holder here.
		return null;
	}

	/**
	 * The widgets of one inflated row, found once in newView so later binds skip findViewById.
	 */
	private static class ViewHolder {
		ImageView smallpic;
		TextView title;
		TextView subtitle;
		TextView price;
		TextView category;
		ImageView priceIcon;
		ImageView categoryIcon;
		AwesomeTextView priceTvIcon;
		AwesomeTextView categoryTvIcon;
		ImageView disclosureIcon;
		TextView distance;
		ImageView rowBg;
		FrameLayout rowContainer;
	}
}
