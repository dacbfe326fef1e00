/*
 * Shows a gallery's photos as swipeable pages under a navbar-style header with a button that opens
 * a grid view. onCreate builds the static PAGER_URL prefix, then onCreateContentView builds the
 * header and fills mDataSet in one of two ways. It uses the "imageList" extra directly, or, given
 * a "Gid" extra, starts an ImageLoadTask that fetches and parses gallery JSON and then posts
 * setupGallery back to the UI thread. setupGallery attaches the adapter and picks the starting
 * page from the intent extras. A static reference to the live instance is set on create and
 * cleared on destroy.
 */
package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the photos of a gallery, given either as an image list or as a gallery id.
 */
public final class PhotoGalleryViewPagerActivity extends ZenteTixActivity {
   
   private PhotoGalleryViewPagerAdapter mAdapter;
   /**
    * One map per page. The list path stores "name", "url" and "image"; the gid path stores the
    * JSON keys plus "url". parseJSON and onCreateContentView replace this list with a new one
    * rather than changing it in place.
    */
   private ArrayList<HashMap<String, String>> mDataSet = new ArrayList<HashMap<String,String>>();
   private HackyViewPager mPager;
   /**
    * Set in onCreate and cleared in onDestroy only when it still points at this instance, so an
    * older instance being destroyed cannot null out a newer one.
    */
   private static PhotoGalleryViewPagerActivity pagerActivity;
   /**
    * Stays empty unless the "Gid" extra was given; gridViewListener uses its emptiness to decide
    * whether to forward a gallery id.
    */
   private String gid = "";
   private ImageLoadTask imageLoadTask;
   private Button btnGridView;
   private ArrayList<String> imagesList = new ArrayList<String>();
   /** CDN prefix of the photos' file names: base_cdn + user id + "/<screen width>x0/" (set in onCreate). */
   static String PAGER_URL = "";

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.photos_gallery_viewpager_layout);
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      pagerActivity = this;
      // For example, a user id of 42 and a device width of 720 give base_cdn + "42/720x0/", and
      // each photo file name is appended to that.
      PAGER_URL = IPConstants.app_settings.get("base_cdn") + MainApplication.getResourceDescriptor().getUser_id() + "/" + getDeviceWidth() + "x0/";
      onCreateContentView();
   }

   @Override
   public void onCreateContentView(){
      try{
         headerContainer = (LinearLayout)findViewById(R.id.generic_header_container);
         // Only navbar heights above 44 are rescaled, by 1.5 × density; 56 at density 2.0 gives
         // round(56 × 3) = 168 px. A missing or non-numeric setting throws here, and the outer
         // catch then skips the rest of the setup.
         if(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height")) > 44){
            RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            headerParams.height = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height")) * (density + density/2));
            headerContainer.setLayoutParams(headerParams);
         }
         header = mLayoutInflater.inflate(R.layout.main_navbar, null);
         BitmapDrawable navbarBg = (BitmapDrawable) BitmapLoader.getImage(IPConstants.app_settings.get("app_std_navbar_image_bg"), getActivity());
         header.setBackgroundDrawable(navbarBg);

         headerContainer.addView(header);
         ImageView logoContainer = (ImageView)header.findViewById(R.id.logo_container);
         Drawable logoImg = BitmapLoader.getImage(IPConstants.app_settings.get("app_logo"), getActivity());
         // On screens with density below 1, the logo gets a fixed width of 119 px and a wrapped
         // height.
         if(density < 1.0f) {
            RelativeLayout.LayoutParams logoViewLayout = (RelativeLayout.LayoutParams) logoContainer.getLayoutParams();
            logoViewLayout.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            logoViewLayout.width = Math.round(119.0f);
            logoContainer.setLayoutParams(logoViewLayout);
         }
         // Scaling happens only when "scale_navbarlogo" equals "yes" in any letter case; otherwise
         // the drawable is set as is.
         if(IPConstants.app_settings.containsKey("scale_navbarlogo")) {
            if(IPConstants.app_settings.get("scale_navbarlogo").equalsIgnoreCase("yes"))
               scaleLogo(logoContainer, logoImg);
            else
               logoContainer.setImageDrawable(logoImg);
         }else{
            logoContainer.setImageDrawable(logoImg);
         }
         btnGridView = (Button) headerContainer.findViewById(R.id.gallery_gridview);
         btnGridView.setVisibility(View.VISIBLE);
         // The HTML character entity is drawn as a glyph through the webFont typeface set below.
         btnGridView.setText(Html.fromHtml("&#xf009"));
         btnGridView.setTextColor(Color.WHITE);
         btnGridView.setTextSize(18);
         btnGridView.setTypeface(webFont);
         // in may already be set by the superclass; if not, the launching intent is used.
         if(in == null)
            in = getIntent();

         btnGridView.getBackground().setColorFilter(ColorParser.parseColor(IPConstants.app_settings.get("app_navbar_color")), PorterDuff.Mode.MULTIPLY);

         String parentView = "";
         if(in.getStringExtra("parent_view") == null)
            parentView = "";
         else
            parentView = in.getStringExtra("parent_view");
         // By default the button opens the grid. When this pager was itself opened from the grid,
         // it uses backListener instead, so it returns rather than stacking another grid screen.
         btnGridView.setOnClickListener(gridViewListener);
         if(Utils.isNotEmpty(parentView) && parentView.equalsIgnoreCase("gridview"))
            btnGridView.setOnClickListener(backListener);

         mPager = (HackyViewPager) findViewById(R.id.galley_view_pager);
         RelativeLayout.LayoutParams viewPagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
         viewPagerParams.addRule(RelativeLayout.BELOW, R.id.generic_header_container);
         mPager.setLayoutParams(viewPagerParams);
         // The "imageList" extra wins over "Gid". Each file name becomes a page whose url is
         // PAGER_URL + name, and the name is also kept under "image" so the "image" extra can pick
         // the starting page.
         if(in.hasExtra("imageList")) {
            imagesList = in.getStringArrayListExtra("imageList");
            mDataSet = new ArrayList<HashMap<String,String>>();
            for (String image : imagesList) {
               HashMap<String, String> map = new HashMap<String, String>();
               map.put("name", "");
               map.put("url", PhotoGalleryViewPagerActivity.PAGER_URL + image);
               map.put("image", image);
               mDataSet.add(map);
            }
            // With an empty list, setupGallery is not called, so no adapter is attached and no
            // toast is shown.
            if(mDataSet != null && mDataSet.size() > 0)
               setupGallery();
         }
         else if(in.hasExtra("Gid")){
            gid = in.getStringExtra("Gid");
            populateByGid(gid);
         }

      }catch(Exception e){
         e.printStackTrace();
      }
   }

   /**
    * An empty gid does nothing. Otherwise any running task is cancelled before a new one starts,
    * so only one fetch populates mDataSet at a time.
    */
   private void populateByGid(String gid) {
      if(StringUtils.isNotEmpty(gid)) {
         if (imageLoadTask != null)
            imageLoadTask.cancel(true);
         imageLoadTask = new ImageLoadTask(gid);
         imageLoadTask.run(imageLoadTask.setupRequest());
      }
   }

   public void noPhotoToast(){
      showToast(R.string.std_nessuna_photos_toast, Toast.LENGTH_SHORT, IPConstants.app_settings.get("icon_warning_sign"), Gravity.CENTER, Color.TRANSPARENT, "-ve");
   }

   /**
    * Forwards whichever source this pager was opened with, a gallery id or the image list, to
    * PhotoGalleryGridActivity.
    */
   private View.OnClickListener gridViewListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         try{
            Intent intent = new Intent(getActivity(), PhotoGalleryGridActivity.class);
            if(Utils.isNotEmpty(gid)) {
               intent.putExtra("Gid", gid);
               startActivity(intent);
            }
            if(imagesList.size() > 0){
               intent.putExtra("imageList", imagesList);
               startActivity(intent);
            }
         }catch(Exception e){
            e.printStackTrace();
         }
      }
   };

   private void setupGallery(){
      // Being offline only shows a toast; setup still continues with whatever mDataSet holds.
      if(!haveNetConnection())
         showOfflineToast3();
      if(mDataSet != null && mDataSet.size() > 0){
         // The first call creates the adapter; later calls only notify the existing adapter.
         if(mPager.getAdapter() == null){
            mAdapter = new PhotoGalleryViewPagerAdapter(getSupportFragmentManager(), mDataSet);
            mPager.setAdapter(mAdapter);
         }
         else{
            mPager.getAdapter().notifyDataSetChanged();
         }
         if(in == null) {
            in = getIntent();
         }
         // The starting page is chosen by priority: "position", then "imageNumber", then a
         // case-insensitive search on "image". For example, "B.jpg" against the images [a.jpg,
         // b.jpg] selects page 1; if nothing matches, the page is left unchanged.
         if(in.hasExtra("position"))
            mPager.setCurrentItem(in.getIntExtra("position", 0), true);
         else if(in.hasExtra("imageNumber"))
            mPager.setCurrentItem(in.getIntExtra("imageNumber", 0), true);
         else if(in.hasExtra("image") && !in.hasExtra("position") && !in.hasExtra("imageNumber")){
            String selectedImage = in.getStringExtra("image");
            if(StringUtils.isNotEmpty(selectedImage)) {
               int position = 0;
               for (HashMap<String, String> item : mDataSet) {
                  String image = item.get("image");
                  if (item.containsKey("image") && StringUtils.isNotEmpty(image) && image.equalsIgnoreCase(selectedImage)) {
                     mPager.setCurrentItem(position, true);
                     break;
                  }
                  position++;
               }
            }
         }
      }else
         noPhotoToast();
      // Runs on every path, including the empty-data toast, so the progress bar never stays up
      // after setup.
      dismissPBar();
   }

   /**
    * Returns null once the last created instance has been destroyed.
    */
   public static PhotoGalleryViewPagerActivity getPagerActivity(){
      return pagerActivity;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
   }

   @Override
   protected void onStop() {
      //Stop Analytics SDK
      FlurryAgent.onEndSession(this);
      // The analytics session is ended before super.onStop, and onStart registers it only after
      // super.onStart.
      super.onStop();
   }

   @Override
   protected void onStart() {
      super.onStart();
      Utils.registerFlurryAgent(this);
   }

   @Override
   protected void onDestroy() {
      // The fetch is cancelled so it does not go on to post setupGallery after the activity is
      // gone.
      if(imageLoadTask != null)
         imageLoadTask.cancel(true);
      if(pagerActivity == this)
         pagerActivity = null;
      super.onDestroy();
   }

   /**
    * Fetches the gallery list for one gid and turns the response into mDataSet pages.
    */
   private class ImageLoadTask extends AsyncTask<String, String, Void> {
      private final String mGid;

      ImageLoadTask(String gid) {
         super(PhotoGalleryViewPagerActivity.this, false);
         mGid = gid;
      }

      @Override
      public String setupRequest() {
         // For example, gid "g7" yields the "getgalleries" base URL followed by "&uniqid=g7".
         String gId = getBaseUrl("getgalleries") + "&uniqid=" + mGid;
         return gId;
      }

      @Override
      protected Void doInBackground(String... url) {
         Log("TEST URL CALLED: " + url[0]);
         try {
            boolean isValid = false;
            // Without a connection, isValid stays false and the "nodata" handler runs instead of
            // setupGallery.
            if (haveNet) {
               String details = queryRESTurl(getActivity(), url[0], offlineBody, pBarLayout);
               // An empty or null response still returns true while leaving mDataSet unchanged, so
               // setupGallery runs and shows the no-photo toast if mDataSet is empty.
               isValid = parseJSON(details);
            }
            if (isValid) {
               // setupGallery touches views, so it is posted to the UI thread instead of being
               // called from here.
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     setupGallery();
                  }
               });
            } else
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     handleExceptions(offlineBody, pBarLayout, "nodata");
                  }
               });
         } catch (Exception e) {
            e.printStackTrace();
         }
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         // The progress bar is dismissed only when the layout holding it exists.
         if (pBarLayout != null)
            dismissPBar();
      }

      @Override
      public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result) {
      }

      /**
       * Expects a top-level JSON array of objects and turns each object into one map. A key equal
       * to "image" in any case is stored as "url" with the PAGER_URL prefix, and other non-empty
       * keys are copied unchanged. For example, {"image":"x.jpg","name":"A"} becomes url =
       * PAGER_URL + "x.jpg" and name = "A". Any parse error returns false.
       */
      private boolean parseJSON(String jsonData) {
         try {
            if (Utils.isNotEmpty(jsonData)) {
               // mDataSet is replaced before parsing, so an error partway through leaves only the
               // objects parsed so far.
               mDataSet = new ArrayList<HashMap<String, String>>();
               JSONArray jArray = new JSONArray(jsonData);
               for(int i=0;i<jArray.length();i++){
                  JSONObject jObject = jArray.getJSONObject(i);
                  HashMap<String, String> map = new HashMap<String, String>();
                  Iterator<String> iterator = jObject.keys();
                  while (iterator.hasNext()) {
                     final String key = iterator.next();
                     if (StringUtils.isNotEmpty(key)){
                        if(key.equalsIgnoreCase("image"))
                           map.put("url", PAGER_URL + jObject.getString("image"));
                        else
                           map.put(key, jObject.getString(key));
                     }

                  }
                  mDataSet.add(map);
               }
            }
         }catch(Exception e){
            e.printStackTrace();
            return false;
         }
         return true;
      }

   }

}
