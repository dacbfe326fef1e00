package com.zentetix.framework;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 *
 * Generic tutorial activity. Follow instruction to use it.
 *
 * This activity expect a json like this:
 *<blockquote> 
 *  {"tutorial_pages":[<br>
 *	  {"text":"<text>",<br>
 *	  "subtitle":"<sub_title>",<br>
 *	  "image":"<key_to_bitmap_in_app_descriptor>",<br>
 *	  "type":"<type>"},<br>
 *	  ...<br>
 *  ]}<br>
 * </blockquote>
 *
 *
 * The json is read from the app settings, using as key the string passed in the intent extra named by this constant:
 *
 * TutorialActivity.JSON_CONF_NAME
 *
 *
 * For example:
 * 
 * <blockquote>
 *		Intent inte = new Intent(getApplicationContext(), TutorialActivity.class);   
 *		Bundle extra_bundle = new Bundle();
 *		extra_bundle.putString(TutorialActivity.JSON_CONF_NAME, action_data);  
 *		inte.putExtras(extra_bundle);
 * </blockquote>
 *
 *
 *
 * Type:
 *
 * 0 -- TEXT SUBTITLE IMAGE
 *
 * 1 -- IMAGE TEXT SUBTITLE
 *
 * 2 -- IMAGE with TEXT and SUBTITLE over it at the bottom
 * 
 *
 * You must customize this screen changing this keys:
 *
 * -app_std_tutorial_container_description_color_workout
 *
 *	Is the color for the container of title and subtitles.
 *
 *
 * -app_std_tutorial_subtitle_color_workout
 *
 *	Is the color for the text in title and subtitle.
 *
 *
 * app_std_tutorial_subtitle_font_workout
 *
 *	Is the font for the text in title and subtitle.
 *
 *
 * -tutorial_pager_view_bg_color
 *
 *	Is the color for the background of the page indicator.
 *
 *
 * -app_std_tutorial_close_button_image_workout
 *
 * 	Is the key to the cross close button in the screen.
 * 
 */
public class TutorialActivity extends FragmentActivity
{  
  
	
	public static String JSON_CONF_NAME = "j_c_n";
	
	
    private CirclePageIndicator indicator;
    private HackyViewPager viewPager;
    private ViewPager.SimpleOnPageChangeListener indicatorListener;
    private ImageButton close;
    
    private String json_conf = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try{
        	this.json_conf = this.getIntent().getExtras().getString(TutorialActivity.JSON_CONF_NAME);
        }catch (Exception e) {}
        
    	
    	
    	setContentView(R.layout.tutorial_activity_layout);
        
    	int viewPager_bg_color = ColorParser.parseColor(IPConstants.app_settings.get("tutorial_pager_view_bg_color"));
    	close = (ImageButton)findViewById(R.id.close);
        viewPager = (HackyViewPager) findViewById(R.id.pager);
       
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setBackgroundColor(viewPager_bg_color);
        indicatorListener = new ViewPager.SimpleOnPageChangeListener();
        
        ImageManager man = new ImageManager(this);
        
        
        Bitmap close_bitmap = man.getImageF("app_std_tutorial_close_button_image_workout");
        close.setImageBitmap(close_bitmap);
        close.setOnClickListener(new View.OnClickListener() 
        {
          public void onClick(View v)
          {
        	  finish();
          }
        });
        
        ArrayList<Fragment> tut = this.prepareTutorialFragments();
        TutorialFragmentAdapter adapter =  new TutorialFragmentAdapter(this.getSupportFragmentManager(), tut);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			public void onPageSelected(int arg0) {indicatorListener.onPageSelected(arg0);}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {indicatorListener.onPageScrolled(arg0, arg1, arg2);}
			
			public void onPageScrollStateChanged(int arg0) {indicatorListener.onPageScrollStateChanged(arg0);}
		});
        indicator.setViewPager(viewPager);
       
        
      super.onCreate(savedInstanceState);
      
    }

    private ArrayList<Fragment> prepareTutorialFragments() 
    {
    	ArrayList<Fragment> tutorials = new ArrayList<Fragment>();
    	
    	String json = IPConstants.app_settings.get(this.json_conf);
    	
    	Gson parser = new Gson();
    	TutorialWrapper wrapper = parser.fromJson(json, TutorialWrapper.class);
    
    	TutorialPageItem[] tutorialItems = wrapper.getTutorial_pages();
    	
    	if (tutorialItems == null || tutorialItems.length <= 0)
    		return tutorials;
    	
    	for (TutorialPageItem tutorialPageItem : tutorialItems) 
    	{
			String text = tutorialPageItem.getText();
			String subtitle = tutorialPageItem.getSubtitle();
			String image = tutorialPageItem.getImage();
			String type = tutorialPageItem.getType();
			
			TutorialFragment fragment = new TutorialFragment();
			fragment.setTutorial_type(type);
			fragment.setText_s(text);
			fragment.setSubtitle_s(subtitle);
			fragment.setImage_s(image);
			
			tutorials.add(fragment);
		}
    	
    	
      
      return tutorials;
    }

    public class TutorialPageItem
    {
    	private String text = "";
    	private String subtitle = "";
    	private String image = "";
    	private String type = "";
    	
    	
    	public TutorialPageItem(){}
    	
    	@SuppressWarnings("unused")
		public TutorialPageItem(String text, String subtitle, String image, String type)
    	{
    		this.text = text;
    		this.subtitle = subtitle;
    		this.image = image;
    		this.type = type;
    	}
    	
    	
    	
    	
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getSubtitle() {
			return subtitle;
		}
		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}
		public String getImage() {
			return image;
		}
		public void setImage(String image) {
			this.image = image;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
    	
    	
    }
    
    public class TutorialWrapper
    {
    	private TutorialPageItem[] tutorial_pages = new TutorialPageItem[]{};
    	
    	public TutorialWrapper(){}
    	
    	@SuppressWarnings("unused")
		public TutorialWrapper(TutorialPageItem[] tutorial_pages)
    	{
    		this.tutorial_pages = tutorial_pages;
    	}

		public TutorialPageItem[] getTutorial_pages() {
			return tutorial_pages;
		}

		public void setTutorial_pages(TutorialPageItem[] tutorial_pages) {
			this.tutorial_pages = tutorial_pages;
		}
    	
    	
    }
    
    public class TutorialFragmentAdapter extends FragmentStatePagerAdapter 
    {
       private ArrayList<Fragment> tutorials = new ArrayList<Fragment>();
       
       
       public TutorialFragmentAdapter(FragmentManager fm, ArrayList<Fragment> tutorials) 
       {
          super(fm); 
          this.tutorials = tutorials;
       }

       @Override
       public Fragment getItem(int position) 
       {
          return this.tutorials.get(position);
       }

       @Override
       public int getCount() 
       { 
          return (this.tutorials==null)?0:this.tutorials.size(); 
       }


	   
	public ArrayList<Fragment> getTutorials() {
		return tutorials;
	}


	public void setTutorials(ArrayList<Fragment> tutorials) {
		this.tutorials = tutorials;
	}
    
    
    }
    
}
