/*
 * Shows one product's details, loaded from the network or from the local database. onCreate reads
 * the product id from the launching intent, hides the scroll view behind a progress bar and runs
 * ProductDetailTask with the URL from setupRequest. The task fills detailMap with the first row it
 * gets, either from the parsed online response (which it also stores locally) or from the stored
 * table row when offline. It then posts onCreateContentView to the UI thread. That method styles
 * the views from IPConstants.app_settings, fills the text and buttons, builds the image gallery,
 * reveals the scroll view and wires up the comments view. onDestroy cancels both background tasks,
 * and onStart and onStop open and close the Flurry session.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * detailMap, mScrollView, mDatabaseHelper, imageLoader and the settings map all come from the
 * superclass. detailMap must hold a product row before onCreateContentView runs, because almost
 * every view value is read from it.
 */
public class ProductDetailActivity extends ZenteTixActivity {
    /**
     * Kept in a field so that onDestroy can cancel the fetch.
     */
    private ProductDetailTask productDetailTask;
    /**
     * Starts empty, so when the intent carries neither id extra, onCreate makes no request. The
     * same value is later passed to the comments view as its content id.
     */
    private String uniqueID = "";
    /**
     * Assigned only when the product has no related images, in the branch that downloads the
     * single main picture.
     */
    private LinearLayout imagepbar_container;
    /**
     * Replaced on each single-image download. The previous task is cancelled first, and onDestroy
     * cancels the current one.
     */
    private DownloadImagesTask downloadImagesTask;
    /**
     * Defaults to false. isPhotoPager() is the only method that writes it, and it sets it to true
     * when the pager setting reads yes.
     */
    private boolean isPhotoPager;
    private UserCommentsView comments_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // detailView holds the inflated layout. Later lookups for the title, HTML text and font
        // icons go through it.
        detailView = setContentView(R.layout.products_details_view_layout2, R.id.product_main_scroll_container);
        setScrollView();
        // "uniqueid" is checked after "id", so when both extras are present the "uniqueid" value
        // wins.
        if (in.hasExtra("id")) {
            uniqueID = in.getStringExtra("id");
        }
        if (in.hasExtra("uniqueid")) {
            uniqueID= in.getStringExtra("uniqueid");
        }
        // With an empty id no request is made, so onCreateContentView is never triggered from
        // onCreate.
        if (Utils.isNotEmpty(uniqueID)) {
            showPBar();
            // The content stays hidden while loading. onCreateContentView makes it visible again
            // at its end.
            mScrollView.setVisibility(View.GONE);
            productDetailTask = new ProductDetailTask(uniqueID, true);
            // The URL built by setupRequest is passed to run. doInBackground logs it and queries
            // it as urls[0].
            productDetailTask.run(productDetailTask.setupRequest());
        }
    }

    /**
     * Runs on the UI thread, posted by ProductDetailTask after it has assigned detailMap.
     * Everything inside the try block is skipped from the first failing step onward. The progress
     * bar, the scroll view and the comments view below it are handled whether the try block
     * succeeds or fails.
     */
    @Override
    public void onCreateContentView() {
        String navTitle = detailMap.get("title");
        int navTitleColor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color"));
        // The navigation text is set only when app_navbar_uses_logo exists and equals "NO" in any
        // case. Any other value leaves the navigation bar untouched here.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.app_settings.get("app_navbar_uses_logo").compareToIgnoreCase("NO") == 0) {
            this.ableNavText(navTitle, navTitleColor);
        }

        // Declared outside the try block so that both catch blocks can release the cursor if
        // building the view fails part way.
        Cursor cursor = null;
        try {
            // Boxed mode uses a 10-pixel side margin, a 2-pixel border and the configured radius.
            // Full-width mode sets all three to 0, so the box spans the screen with no frame.
            int table_margin = 10;
            int border_width = 2;
            // A non-numeric radius throws NumberFormatException here. That jumps straight to the
            // catch block, and none of the view setup below runs.
            int border_radius = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
            if (IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes")) {
                table_margin = 0;
                border_width = 0;
                border_radius = 0;
            }

            // The same rule holds for each colour setting: the literal "clear", in any case,
            // becomes Color.TRANSPARENT, and any other value goes through ColorParser.
            int titlecolor;
            if (IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear")) {
                titlecolor = Color.TRANSPARENT;
            } else {
                titlecolor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
            }

            int subtitlecolor;
            if (IPConstants.app_settings.get("app_std_subtitle_color").equalsIgnoreCase("clear")) {
                subtitlecolor = Color.TRANSPARENT;
            } else {
                subtitlecolor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_color"));
            }

            if (!IPConstants.app_settings.get("app_std_text_color").equalsIgnoreCase("clear")) {
                ColorParser.parseColor(IPConstants.app_settings.get("app_std_text_color"));
            }

            int boxbordercolor;
            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")) {
                boxbordercolor = Color.TRANSPARENT;
            } else {
                boxbordercolor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_border_color"));
            }
            // The border alpha is passed to the drawable separately from the colour. It is 0 when
            // the border is clear and 255, fully opaque, otherwise.
            int boxbordercoloralpha;
            if (IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear")) {
                boxbordercoloralpha = 0;
            } else {
                boxbordercoloralpha = 255;
            }
            int boxbgcolor;
            if (IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear")) {
                boxbgcolor = Color.TRANSPARENT;
            } else {
                boxbgcolor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
            }
            int headercolor;
            if (IPConstants.app_settings.get("app_std_label_color").equalsIgnoreCase("clear")) {
                headercolor = Color.TRANSPARENT;
            } else {
                headercolor = ColorParser.parseColor(IPConstants.app_settings.get("app_std_label_color"));
            }

            // The setting is a fraction of full opacity. For example, "0.5" gives 255 × 0.5 =
            // 127.5, which Math.round turns into 128. Text that is not a number throws and ends
            // the setup through the catch block.
            int boxbgalpha = Math.round(255 * Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")));

            // Both icons are used only when hasLabelImage is true. The casts expect BitmapLoader
            // to return a BitmapDrawable.
            BitmapDrawable bd1 = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_price_svc_ico"), getActivity());
            BitmapDrawable bd2 = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_category_svc_ico"), getActivity());

            LinearLayout detail_container = (LinearLayout) findViewById(R.id.detail_container);
            // setPadding takes raw pixels, so this padding does not scale with screen density.
            detail_container.setPadding(10, 10, 10, 10);
            // Builds one rounded background from the radius, the box fill and border colours,
            // their two alphas and the border width chosen above.
            GradientDrawable lvshape = CustomGradientDrawable.getShapedDrawable(border_radius, boxbgcolor, boxbordercolor, boxbgalpha, boxbordercoloralpha, border_width, null);
            detail_container.setBackgroundDrawable(lvshape);

            TextView title = (TextView) detailView.findViewById(R.id.name);
            title.setTextColor(titlecolor);

            // When the overlay is on, the title gets a background colour and its text colour
            // replaces the one set just above.
            if (IPConstants.app_settings.containsKey("app_detail_title_overlay") && IPConstants.app_settings.get("app_detail_title_overlay").equalsIgnoreCase("yes")) {
                int titleoverlaycolor;

                if (IPConstants.app_settings.get("app_detail_title_overlay_color").equalsIgnoreCase("clear")) {
                    titleoverlaycolor = Color.TRANSPARENT;
                } else {
                    titleoverlaycolor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_color"));
                }

                int titleoverlayfontcolor;
                if (IPConstants.app_settings.get("app_detail_title_overlay_font_color").equalsIgnoreCase("clear")) {
                    titleoverlayfontcolor = Color.TRANSPARENT;
                } else {
                    titleoverlayfontcolor = ColorParser.parseColor(IPConstants.app_settings.get("app_detail_title_overlay_font_color"));
                }

                title.setBackgroundColor(titleoverlaycolor);
                title.setTextColor(titleoverlayfontcolor);
            }

            TextView subtitle = (TextView) findViewById(R.id.subtitle);
            subtitle.setTextColor(subtitlecolor);
            TextView price = (TextView) findViewById(R.id.price);
            price.setTextColor(headercolor);
            TextView category = (TextView) findViewById(R.id.category);
            category.setTextColor(headercolor);

            MIAWebView mText = (MIAWebView) detailView.findViewById(R.id.text);

            String htmlCode;
            // A missing text becomes an empty string, so the web view is always given a non-null
            // document.
            if (detailMap.get("text") == null) {
                htmlCode = "";
            } else {
                htmlCode = detailMap.get("text");
            }

            mText.loadData(htmlCode, "text/html", "UTF-8");

            title.setText(detailMap.get("title"));
            subtitle.setText(Utils.capitalizeFirstLetters(detailMap.get("subtitle")));
            String priceString = detailMap.get("price");
            String categoryString = detailMap.get("category");

            ImageView detail_icon_1 = (ImageView) findViewById(R.id.detail_icon_1);
            ImageView detail_icon_2 = (ImageView) findViewById(R.id.detail_icon_2);

            AwesomeTextView detail_tvicon_1 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_1);
            AwesomeTextView detail_tvicon_2 = (AwesomeTextView) detailView.findViewById(R.id.detail_tvicon_2);

            // An empty price hides the label and both icon variants. Otherwise exactly one icon is
            // shown: the bitmap when hasLabelImage is true, or the font icon tinted with
            // detailViewLabelColor when it is false.
            if (Utils.isEmpty(priceString)) {
                price.setVisibility(View.GONE);
                detail_icon_1.setVisibility(View.GONE);
                detail_tvicon_1.setVisibility(View.GONE);
            } else {
                if (hasLabelImage) {
                    detail_icon_1.setImageDrawable(bd1);
                    detail_icon_1.setVisibility(View.VISIBLE);
                    detail_tvicon_1.setVisibility(View.GONE);
                } else {
                    detail_icon_1.setVisibility(View.GONE);
                    detail_tvicon_1.setVisibility(View.VISIBLE);
                    detail_tvicon_1.setIcon(IPConstants.app_settings.get("icon_price"));
                    detail_tvicon_1.setIconColor(detailViewLabelColor);
                    detail_tvicon_1.setIconSize(13);
                }

                price.setVisibility(View.VISIBLE);
                price.setText(priceString);
            }

            // The category row follows the same rule as the price row, using the second bitmap and
            // the category font icon.
            if (Utils.isEmpty(categoryString)) {
                category.setVisibility(View.GONE);
                detail_icon_2.setVisibility(View.GONE);
                detail_tvicon_2.setVisibility(View.GONE);
            } else {
                if (hasLabelImage) {
                    detail_icon_2.setImageDrawable(bd2);
                    detail_icon_2.setVisibility(View.VISIBLE);
                    detail_tvicon_2.setVisibility(View.GONE);
                } else {
                    detail_icon_2.setVisibility(View.GONE);
                    detail_tvicon_2.setVisibility(View.VISIBLE);
                    detail_tvicon_2.setIcon(IPConstants.app_settings.get("icon_category"));
                    detail_tvicon_2.setIconColor(detailViewLabelColor);
                    detail_tvicon_2.setIconSize(13);
                }

                category.setVisibility(View.VISIBLE);
                category.setText(categoryString);
            }

            // The separators are hidden only when both price and category are empty. If either one
            // is present, both separators stay.
            if (Utils.isEmpty(categoryString) && Utils.isEmpty(priceString)) {
                LinearLayout separator_1 = (LinearLayout) findViewById(R.id.separator_1);
                LinearLayout separator_2 = (LinearLayout) findViewById(R.id.separator_2);
                separator_1.setVisibility(View.GONE);
                separator_2.setVisibility(View.GONE);
            }

            // Replaces the title text set earlier. toUpperCase uses the device's default locale.
            if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes")) {
                title.setText(detailMap.get("title").toUpperCase());
            }

            // Each font and size setting is applied only when its key exists. Otherwise the
            // layout's own typeface and size stay.
            if (IPConstants.app_settings.containsKey("app_std_title_box_font_android")) {
                Typeface tvTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
                title.setTypeface(tvTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_title_box_size")) {
                // TextView.setTextSize(float) reads the value in scaled pixels. A value that is
                // not a number throws and ends the setup.
                title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")));
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_font_android")) {
                Typeface tvTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_subtitle_box_font_android"));
                subtitle.setTypeface(tvTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_subtitle_box_size")) {
                subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_box_size")));
            }

            // One label font is applied to both the price and the category.
            if (IPConstants.app_settings.containsKey("app_std_label_box_font_android")) {
                Typeface tvTypeface = FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_label_box_font_android"));

                price.setTypeface(tvTypeface);
                category.setTypeface(tvTypeface);
            }

            if (IPConstants.app_settings.containsKey("app_std_text_box_font_android")) {
                FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_text_box_font_android"));
            }

            // The box fills its parent, with 5-pixel top and bottom margins and table_margin on
            // the sides. In full-width mode the side margins are 0.
            LinearLayout.LayoutParams detailViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            detailViewLayout.setMargins(table_margin, 5, table_margin, 5);
            detail_container.setLayoutParams(detailViewLayout);

            // The values are copied into finals so that the click listeners below can use them
            // after this method returns.
            final String muri_id = detailMap.get("url");
            final String mId = detailMap.get("uniqueid");
            final String mTitle = detailMap.get("title");
            final String mDescription = detailMap.get("subtitle");
            final String mImage = detailMap.get("image");
            final String muri = detailMap.get("url");

            LinearLayout shareContainer = (LinearLayout) detailView.findViewById(R.id.share_button);
            // Tapping opens ShareActivity with the product id, URL, title, subtitle as
            // description, image name and the ad map as extras.
            shareBtn = new ClickableLayout(getActivity(), "share");
            shareBtn.setTexts(IPConstants.app_settings.get("icon_share"), R.string.std_link_share);
            shareBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProductDetailActivity.this, ShareActivity.class);
                    intent.putExtra("Id", mId);
                    intent.putExtra("Url", muri_id);
                    intent.putExtra("Title", mTitle);
                    intent.putExtra("Description", mDescription);
                    intent.putExtra("Image", mImage);
                    intent.putExtra("adMap", adMap);
                    startActivity(intent);
                }
            });
            shareContainer.addView(shareBtn);

            LinearLayout favoritesContainer = (LinearLayout) findViewById(R.id.add_favorites_button);
            // The favourites button is left out when the product is already stored as a "product"
            // favourite. If it is added, addFavorites decides the toast: true shows the added
            // message, false shows the already-existing one.
            if (mDatabaseHelper.isFavoriteExist(mId, "product")) {
                favoritesContainer.setVisibility(View.GONE);
            } else {
                addFavouriteBtn = new ClickableLayout(getActivity(), "favorites");
                addFavouriteBtn.setTexts(IPConstants.app_settings.get("icon_star"), R.string.std_link_add_favorites);
                addFavouriteBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mDatabaseHelper.addFavorites(mId, "product")) {
                            addedToFavToast();
                        } else {
                            existedInFavToast();
                        }
                    }
                });
                favoritesContainer.addView(addFavouriteBtn);
            }

            LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.contacts_button);
            // The website button exists only when the product has a URL. Otherwise its whole
            // container is hidden.
            if (Utils.isNotEmpty(muri)) {
                webBtn = new ClickableLayout(getActivity(), "web");
                webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);
                webBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // If no installed app handles the VIEW intent, startActivity throws
                        // ActivityNotFoundException. The catch only prints it, so the tap does
                        // nothing.
                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.urlBuilder(muri_id)));
                            startActivity(viewIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                contactsContainer.addView(webBtn);
            } else {
                contactsContainer.setVisibility(View.GONE);
            }

            if (Utils.isEmpty(detailMap.get("subtitle"))) {
                subtitle.setVisibility(View.GONE);
            }

            if (detailMap.get("category").length() == 0) {
                category.setVisibility(View.GONE);
                findViewById(R.id.detail_icon_2).setVisibility(View.GONE);
            }

            // The return value is ignored. The call matters because it sets the isPhotoPager
            // field, which decides the gallery mode below.
            isPhotoPager();
            // The default is 190. For density below 1 it becomes (int)(190 × 0.5) = 95. A positive
            // app_std_detail_image_height setting can replace it later, but only when a main image
            // exists.
            int maxImageHeight = 190;
            if (density < 1) {
                maxImageHeight = (int) (maxImageHeight * 0.5f);
            }

            RelativeLayout gallery = (RelativeLayout) findViewById(R.id.gallery);
            // Loads the related images for this product. moveToFirst puts the loops below on the
            // first row.
            cursor = mDatabaseHelper.getRelatedImages(detailMap.get("uniqueid"));
            cursor.moveToFirst();
            int count = 0;
            final ImageView bigPicture = (ImageView) findViewById(R.id.picture);
            // Six thumbnail slots. The grid mode loads at most six images, however many rows the
            // cursor holds.
            int[] ids = {R.id.thumb1, R.id.thumb2, R.id.thumb3, R.id.thumb4, R.id.thumb5, R.id.thumb6};

            if (cursor.getCount() > 0) {
                // Pager mode turns every row into a preview URL: base_cdn, then the user id, then
                // "/", the device width, "x200c/" and the file name. For a width of 720 that gives
                // ".../720x200c/<image>".
                if (isPhotoPager) {
                    ArrayList<String> url = new ArrayList<String>();
                    ArrayList<String> images = new ArrayList<String>();
                    while (cursor.isAfterLast() == false) {
                        final String image = cursor.getString(cursor.getColumnIndex("image"));
                        final String previewImageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + widthDevice + "x200c/" + image;
                        images.add(image);
                        url.add(previewImageUrl);
                        cursor.moveToNext();
                    }
                    HackyViewPager photo_pager = (HackyViewPager) findViewById(R.id.photo_pager);
                    // The adapter gets the preview URLs and the raw file names as two lists in the
                    // same row order.
                    photo_pager.setAdapter(new PhotoViewPagerAdapter(mContext, url, images));

                    CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
                    mIndicator.setViewPager(photo_pager);

                    // The default radius is 4, and it is multiplied by density below. For example,
                    // a setting of "6" at density 2 gives 12. Text that does not parse is caught,
                    // and the default is kept.
                    float indicatorRadius = 4f;
                    if (IPConstants.app_settings.containsKey("photo_indicator_circle_radius")) {
                        String radius = IPConstants.app_settings.get("photo_indicator_circle_radius");

                        if (StringUtils.isNotEmpty(radius)) {
                            try {
                                indicatorRadius = Float.valueOf(radius);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }

                        }
                    }

                    mIndicator.setRadius(indicatorRadius * density);

                    // The stroke width defaults to 1 and, unlike the radius, is not scaled by
                    // density. Text that does not parse keeps the default.
                    float indicatorStrokeWidth = 1f;
                    if (IPConstants.app_settings.containsKey("photo_indicator_stroke_width")) {
                        String radius = IPConstants.app_settings.get("photo_indicator_stroke_width");

                        if (StringUtils.isNotEmpty(radius)) {
                            try {
                                indicatorStrokeWidth = Float.valueOf(radius);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }

                        }
                    }

                    mIndicator.setStrokeWidth(indicatorStrokeWidth);

                    // These four colours go straight to ColorParser, without the "clear" handling
                    // used for the box colours.
                    mIndicator.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("photo_indicator_bg_color")));
                    mIndicator.setPageColor(ColorParser.parseColor(IPConstants.app_settings.get("photo_indicator_page_color")));
                    mIndicator.setFillColor(ColorParser.parseColor(IPConstants.app_settings.get("photo_indicator_fill_color")));
                    mIndicator.setStrokeColor(ColorParser.parseColor(IPConstants.app_settings.get("photo_indicator_stroke_color")));
                } else {
                    // count indexes both the thumbnail id array and the rows. With 8 rows, thumb1
                    // to thumb6 are filled, while rows 7 and 8 only advance the cursor and
                    // increase count.
                    while (cursor.isAfterLast() == false) {
                        if (count < 6) {
                            final String image = cursor.getString(cursor.getColumnIndex("image"));
                            final ImageView imageView = (ImageView) findViewById(ids[count]);
                            // Thumbnails always request the fixed 300x300c size, whatever the
                            // device width.
                            final String previewImageUrl = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/300x300c/" + image;

                            BitmapDrawable bd = ImageUtils.getAppIcon(mContext);
                            // Empty URIs show the app icon. Each view is cleared before loading,
                            // loading starts after 500 ms, and images are cached on disc but not
                            // in memory.
                            final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                                    .showImageForEmptyUri(bd)
                                    .resetViewBeforeLoading(true)
                                    .delayBeforeLoading(500)
                                    .cacheInMemory(false)
                                    .cacheOnDisc(true)
                                    .build();
                            // All the listener methods are empty, so the result of each load is
                            // not observed.
                            imageLoader.displayImage(previewImageUrl, imageView, displayOptions, new ImageLoadingListener() {

                                                                 @Override
                                                                 public void onLoadingStarted(String imageUri, View view) {

                                                                 }

                                                                 @Override
                                                                 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                                                 }

                                                                 @Override
                                                                 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                                                 }

                                                                 @Override
                                                                 public void onLoadingCancelled(String imageUri, View view) {

                                                                 }
                                                             },
                                    new ImageLoadingProgressListener() {

                                                                     @Override
                                                                     public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                                                     }
                                                                 });
                            // A thumbnail tap loads that thumbnail's 300x300 preview URL, with the
                            // same options, into the big picture above the grid.
                            imageView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    bigPicture.setTag(image);
                                    imageLoader.displayImage(previewImageUrl, bigPicture, displayOptions, new ImageLoadingListener() {

                                                                         @Override
                                                                         public void onLoadingStarted(String imageUri, View view) {


                                                                         }

                                                                         @Override
                                                                         public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                                                                         }

                                                                         @Override
                                                                         public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                                                                         }

                                                                         @Override
                                                                         public void onLoadingCancelled(String imageUri, View view) {

                                                                         }
                                                                     },
                                            new ImageLoadingProgressListener() {

                                                                             @Override
                                                                             public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                                                             }
                                                                         });
                                }
                            });
                        }
                        count++;
                        cursor.moveToNext();
                    }
                }
            } else {
                // With no related images, the main picture is fetched by DownloadImagesTask, which
                // is given the progress layout.
                imagepbar_container = (LinearLayout) findViewById(R.id.image_pbar_container);
                LinearLayout pLayout = (LinearLayout) findViewById(R.id.id_progressBar);
                mPic = (ImageView) findViewById(R.id.pic);

                // With a network connection the progress layout is shown. Offline, both the
                // progress layout and the picture are hidden.
                if (haveNetConnection())
                    pLayout.setVisibility(View.VISIBLE);
                else {
                    pLayout.setVisibility(View.GONE);
                    mPic.setVisibility(View.GONE);
                }

                // While the progress layout is visible, the picture stays hidden.
                if (pLayout.getVisibility() == View.VISIBLE)
                    mPic.setVisibility(View.GONE);

                // The width is read again so that the download URL matches the current screen
                // width.
                widthDevice = getDeviceWidth();

                if (detailMap.get("image").length() > 0) {
                    // This URL uses the "userid" setting rather than the resource descriptor's
                    // user id. A width of 720 gives ".../720x0/<image>". The URL is stored as the
                    // view's tag, and the view itself is what the task receives.
                    final String imageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/" + widthDevice + "x0/" + detailMap.get("image");
                    mPic.setTag(imageUrl);
                    imagepbar_container.setVisibility(View.VISIBLE);
                    // A download started by an earlier call is cancelled before a new task
                    // replaces the field.
                    if (downloadImagesTask != null)
                        downloadImagesTask.cancel(true);

                    downloadImagesTask = new DownloadImagesTask(widthDevice, getActivity(), pLayout);

                    downloadImagesTask.execute(mPic);
                } else {
                    imagepbar_container.setVisibility(View.GONE);
                }
            }

            // The gallery is shown only with a network connection and at least one related image.
            // The mode then picks the pager container or the thumbnail grid. In every other case
            // only R.id.gallery is hidden.
            if (haveNetConnection() && cursor.getCount() > 0) {
                if (isPhotoPager) {
                    findViewById(R.id.pager_gallery).setVisibility(View.VISIBLE);
                    findViewById(R.id.gallery).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.pager_gallery).setVisibility(View.GONE);
                    findViewById(R.id.gallery).setVisibility(View.VISIBLE);
                }
            } else {
                gallery.setVisibility(View.GONE);
            }

            // The cursor is released once the gallery is built. The catch blocks release it too,
            // when the code fails earlier.
            Utils.manageCursor(cursor);

            String image = detailMap.get("image");

            if (Utils.isNotEmpty(image)) {

                // The configured height is used only when it is above 0. A value of 0 or less
                // keeps 190, or 95 on low-density screens.
                if (IPConstants.app_settings.containsKey("app_std_detail_image_height")) {
                    if (Integer.parseInt(IPConstants.app_settings.get("app_std_detail_image_height")) > 0) {
                        maxImageHeight = Integer.parseInt(IPConstants.app_settings.get("app_std_detail_image_height"));
                    }
                }
                // The requested height is twice maxImageHeight. For example, 190 gives "300x380c",
                // 95 gives "300x190c" and a setting of 250 gives "300x500c".
                final String previewImageUrl = IPConstants.app_settings.get("base_cdn") + IPConstants.app_settings.get("userid") + "/300x" + 2 * maxImageHeight + "c/" + image;
                BitmapDrawable bd = ImageUtils.getAppIcon(mContext);
                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(bd)
                        .resetViewBeforeLoading(true)
                        .delayBeforeLoading(500)
                        .cacheInMemory(false)
                        .cacheOnDisc(true)
                        .build();
                imageLoader.displayImage(previewImageUrl, bigPicture, displayOptions, new ImageLoadingListener() {

                                                 @Override
                                                 public void onLoadingStarted(String imageUri, View view) {

                                                 }

                                                 @Override
                                                 public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                                 }

                                                 @Override
                                                 public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                                 }

                                                 @Override
                                                 public void onLoadingCancelled(String imageUri, View view) {

                                                 }
                                             },
                        new ImageLoadingProgressListener() {

                                                     @Override
                                                     public void onProgressUpdate(String imageUri, View view, int current, int total) {

                                                     }
                                                 });
                // The tag starts as the main image's raw file name, not its preview URL, which
                // matches what thumbnail taps store.
                bigPicture.setTag(image);
                bigPicture.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the full-screen gallery with the complete gallery image list,
                        // starting at the image currently shown.
                        Intent intent = new Intent(getActivity(), PhotoGalleryViewPagerActivity.class);
                        intent.putExtra("imageList", mGalleryImages);
                        // The tag starts as the main image and a thumbnail click replaces it, so
                        // it names the image currently shown.
                        intent.putExtra("image", (String) bigPicture.getTag());
                        startActivity(intent);
                    }
                });
            } else {
                // With no main image, the big picture is hidden, along with its tap-to-open
                // gallery.
                bigPicture.setVisibility(View.GONE);
            }
        } catch (NumberFormatException e) {
            Utils.manageCursor(cursor);
            dismissPBar();
            e.printStackTrace();
        } catch (Exception e) {
            Utils.manageCursor(cursor);
            dismissPBar();
            e.printStackTrace();
        }

        // Reached after success and after any caught exception. That makes this the point where
        // the loading state always ends, and where the comments view is set up.
        dismissPBar();
        mScrollView.setVisibility(View.VISIBLE);

        // The comments view uses the intent's uniqueID rather than detailMap's id, with section
        // "products" and instance "0". init is called only once the ids have been set.
        comments_view = (UserCommentsView) findViewById(R.id.comments);
        comments_view.setActivity(this);
        comments_view.setContent_id(uniqueID);
        comments_view.setSection_id("products");
        comments_view.setInstance("0");
        comments_view.setUser_id(MainApplication.getResourceDescriptor().getUser_id());
        comments_view.init();
        // Both listeners open UserCommentsActivity for the same section and content. Only the
        // comment-click listener adds SHOW_KEYBOARD, passed as the string "true".
        comments_view.setOnViewClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "products");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                startActivity(inte);
            }
        });
        comments_view.setOnCommentClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent inte = new Intent(mContext, UserCommentsActivity.class);
                inte.putExtra(UserCommentsActivity.SECTION_ID, "products");
                inte.putExtra(UserCommentsActivity.CONTENT_ID, uniqueID);
                inte.putExtra(UserCommentsActivity.SHOW_KEYBOARD, "true");
                startActivity(inte);
            }
        });
        comments_view.setComments(comments);
    }

    /**
     * The setting turns the pager on only when it exists, is non-empty and equals "yes" in any
     * case. In every other case the method returns the field's current value unchanged.
     */
    protected boolean isPhotoPager() {
        if (IPConstants.app_settings.containsKey("pager_photo_galley_on_detail_view")) {
            if (Utils.isNotEmpty(IPConstants.app_settings.get("pager_photo_galley_on_detail_view"))) {
                if (IPConstants.app_settings.get("pager_photo_galley_on_detail_view").equalsIgnoreCase("yes")) {
                    isPhotoPager = true;
                }
            }
        }

        return isPhotoPager;
    }

    private class ProductDetailTask extends AsyncTask {
        /**
         * The same id builds the request URL in setupRequest and drives the local-table lookup in
         * the offline branch.
         */
        private String productUniqueId = "";

        ProductDetailTask(String uniqueID, boolean showProgressBar) {
            super(ProductDetailActivity.this.getActivity(), false);
            productUniqueId = uniqueID;
        }

        /**
         * Runs the online or offline path. Either path ends by posting onCreateContentView only
         * when a row was found. Any exception is printed and the method returns null, so in that
         * case no view is built.
         */
        @Override
        protected Void doInBackground(String... urls) {
            Log("DETAIL URL: " + urls[0]);
            try {
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> productsData;
                // The haveNet flag alone picks between the online fetch and the local-table
                // lookup.
                if (haveNet) {
                    // The response for urls[0] is parsed into a list of row maps, and only the
                    // first row is used.
                    productsData = parseDetailJSON(queryRESTurl(getActivity(), urls[0],
                            offlineBody, pBarLayout));
                    // detailMap is reset to an empty map first. A null or empty result therefore
                    // leaves it empty, and no view is built.
                    detailMap = new ConcurrentHashMap<>();
                    if (productsData != null && productsData.size() > 0) {
                        detailMap = productsData.get(0);
                        // The row's comments JSON string is handed to getComments before anything
                        // is stored or shown.
                        String comments_json = detailMap.get("comments");
                        getComments(comments_json);
                        // Stores the fetched rows and gallery images so the offline branch can
                        // rebuild the view later from the local table; the view below reads the
                        // gallery images from it too, so they are written first.
                        mDatabaseHelper.createOrUpdate(productsData, mGalleryImages,
                                "app_products", "yes");
                        // The view is built on the UI thread from the map assigned just above.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                onCreateContentView();
                            }
                        });
                    }
                } else {
                    // With an empty id no query is made, and c stays null when it is passed to
                    // manageCursor below.
                    Cursor c = null;
                    if (Utils.isNotEmpty(productUniqueId)) {
                        c = mDatabaseHelper.getDetailByUniqueId(QueryFactory.TABLE_NAME_PRODUCTS, productUniqueId);
                        // A stored row is converted to the same map form the online path produces.
                        // If no row matches, handleExceptions is called with "nodata" and no view
                        // is built.
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            CopyOnWriteArrayList<ConcurrentHashMap<String, String>> newsData = converter(c);
                            detailMap = new ConcurrentHashMap<>();
                            if (newsData != null && newsData.size() > 0) {
                                detailMap = newsData.get(0);
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        onCreateContentView();
                                    }
                                });
                            }
                        } else {
                            handleExceptions(mScrollView, offlineBody, pBarLayout, "nodata");
                        }
                    }
                    Utils.manageCursor(c);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedresult) {
            super.onPostExecute(unusedresult);
        }

        @Override
        public void onPrePostExecute(
                CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {

        }

        @Override
        public String setupRequest() {
            return getBaseUrl("getproducts") + "&uniqid="
                    + productUniqueId + "&app_version=2";
        }
    }


    @Override
    protected void onDestroy() {
        if (productDetailTask != null)
            productDetailTask.cancel(true);

        if (downloadImagesTask != null) {
            downloadImagesTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Registers the Flurry session after the superclass start. onStop closes it.
        super.onStart();
        Utils.registerFlurryAgent(this);
    }
}
