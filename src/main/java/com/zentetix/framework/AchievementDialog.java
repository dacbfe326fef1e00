/*
 * A full-screen achievement popup whose layout, text and window animation are picked from string
 * settings when it is shown. Callers set ui_tmpl, msg, val and animation_tmpl through the setters
 * and then call show(), which runs init() before the base dialog appears. init() inflates either
 * the three-star box layout or the circular-background layout, writes msg and val into the message
 * view, and then applies the window animation. The message field also records whether a layout has
 * already been inflated.
 */
package com.zentetix.framework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AchievementDialog extends Dialog {

	
	/**
	 * Matched without case against award_box_view and award_full_view in init(); the empty default
	 * matches neither.
	 */
	private String ui_tmpl="";
	
	private String msg="";
	
	private String val="";
	
	/**
	 * Matched without case against zoom_animation and translate_animation in setAnimation().
	 */
	private String animation_tmpl="";
	
	private ImageView starsCenter;
	
	private ImageView starsLeft;
	
	private ImageView starsRight;
	
	private Button close;
	
	/**
	 * Stays null until a layout is inflated; init() and both layout methods test it to tell the
	 * first setup from later ones.
	 */
	private TextView message;
	
	private LinearLayout starsContainer;
	
	public AchievementDialog(Context context) {
		super(context);
	}

	public AchievementDialog(Context context, int theme) {
		super(context, theme);
	}

	public AchievementDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
			super(context, cancelable, cancelListener);
	}
	
	@Override	
	public void show()
	{
		// The layout and text must be in place before the window is shown, so init() runs first.
		init();
		super.show();	
	}
	
	private void init()
	{
		if(ui_tmpl.compareToIgnoreCase("award_box_view")==0)
		{
			init_award_box();
		}
		
		if(ui_tmpl.compareToIgnoreCase("award_full_view")==0)
		{
			init_award_full();
		}
		
		// Any other template gets the box view.
		if(message==null)
			init_award_box();
		
		// Runs after a layout has been inflated, because it writes to the message view found in
		// that layout.
		setMessage();
		
		setAnimation();
	}
	
	private void setMessage()
	{
		// msg and val are joined with one space, so msg "Level" and val "5" show as "Level 5".
		setMessage(msg+" "+val);
	}
	
	private void init_award_box()
	{
		// requestWindowFeature must come before any setContentView, so it is only called on the
		// first setup, while message is still null; a second show() skips it.
		if(message==null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		// #D8000000 is black with alpha 0xD8 (216 of 255), about 85% opaque, drawn behind the
		// dialog content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D8000000"))); 
		setContentView(R.layout.achievement_dialog_layout);
		starsContainer=(LinearLayout)findViewById(R.id.startsContainer);
		starsLeft=(ImageView)findViewById(R.id.leftStar);
		message=(TextView)findViewById(R.id.message);
		starsCenter=(ImageView)findViewById(R.id.centerStar);
		starsRight=(ImageView)findViewById(R.id.rightStar);
		close=(Button)findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
		
		// shift the center star down by half its height on every draw
		starsCenter.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
			
			@Override
			public void onDraw() {
				// A star measured at 80 px moves down 40 px; integer division makes 81 px move 40
				// px too. Translation does not change the measured height, so the offset does not
				// grow from one draw to the next.
				int y = starsCenter.getMeasuredHeight();
				starsCenter.setTranslationY(y/2);
				
			}
		});
		
		// Raised above its siblings in z-order so the shifted star draws over the neighbouring
		// views.
		starsContainer.bringToFront();
		starsContainer.invalidate();
		setCountStarVisible(1);
		
	}

	private void hideAllStars()
	{
		starsCenter.setVisibility(View.INVISIBLE);
		starsLeft.setVisibility(View.INVISIBLE);
		starsRight.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * All three stars are hidden first, so each count shows exactly that many: 1 is the centre, 2
	 * adds the left and 3 shows all three. Any other value leaves none visible.
	 */
	private void setCountStarVisible(int countStarVisible)
	{
		hideAllStars();
		switch (countStarVisible) {
		case 1:
			starsCenter.setVisibility(View.VISIBLE);
			break;
		case 2:
			starsCenter.setVisibility(View.VISIBLE);
			starsLeft.setVisibility(View.VISIBLE);
			break;
		case 3:
			starsCenter.setVisibility(View.VISIBLE);
			starsLeft.setVisibility(View.VISIBLE);
			starsRight.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	private void setAnimation()
	{
		// -1 means no template matched, and then the window keeps its current animation.
		int animation=-1;
		if(animation_tmpl.compareToIgnoreCase("zoom_animation")==0)
			animation=R.style.ZoomInZoomOutAnimationDialog;
		
		if(animation_tmpl.compareToIgnoreCase("translate_animation")==0)
			animation=R.style.LeftInRightOutAnimationDialog;
			
		if(animation!=-1)	
		{
			WindowManager.LayoutParams lpDialog;
			lpDialog = getWindow().getAttributes();
			lpDialog.windowAnimations = animation;
			getWindow().setAttributes(lpDialog);    
		}		
		
	}
	
	private void init_award_full()
	{
		if(message==null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D8000000"))); 
		setContentView(R.layout.achievement_dialog_random_layout);
		message=(TextView)findViewById(R.id.message);
		ImageView circle=(ImageView)findViewById(R.id.background);
		// Decoded at full size and passed to getBitmapClippedCircle, which returns a new
		// circle-masked copy for the background view.
		Bitmap bitmap = BitmapFactory.decodeResource(getContext().getApplicationContext().getResources() , R.drawable.background_achievement_dialog_2x);
		
		circle.setImageBitmap( getBitmapClippedCircle(bitmap) );
	}
	
	
    private void setMessage(String message_s) 
    {
        message.setText(message_s);
    }

	/**
	 * Returns a new ARGB_8888 bitmap of the same size. Pixels outside the circle stay transparent.
	 * Radius is min(width, height)/2: 200x100 gives radius 50 at (100,50); 100x200 gives radius
	 * 50 at (50,100).
	 */
	public static Bitmap getBitmapClippedCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();  
        int height = bitmap.getHeight();  
       
 
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
     
        Path path = new Path();
        path.addCircle(
                       width/2,   
                       height/2, 
                       (Math.min(width, height)/2), 
                   Path.Direction.CCW );

        Canvas canvas = new Canvas(outputBitmap);
        // The clip is set before drawing, so only pixels inside the circle are copied; the source
        // is drawn unscaled at the top-left corner.
        canvas.clipPath(path); 

        canvas.drawBitmap(bitmap, 0, 0, null); 
        return outputBitmap;
    }
	
	/**
	 * Masks with paint rather than a clip: an anti-aliased opaque circle of radius width/2 is
	 * drawn first, then SRC_IN keeps source pixels only where that circle has alpha. For 100x60
	 * the circle is centred at (50,30) with radius 50, so only the top and bottom edges cut it.
	 */
	public Bitmap getRowndedBitamp(Bitmap bitmap){
		final Paint paint = new Paint();
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());  
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	

	public String getUi_tmpl() {
		return ui_tmpl;
	}

	/**
	 * The template and text values are read only inside show(), so they must be set before it is
	 * called.
	 */
	public void setUi_tmpl(String ui_tmpl) {
		this.ui_tmpl = ui_tmpl;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getVal() {
		return val;
	}

	public void setVal(String val) {
		this.val = val;
	}

	public String getAnimation_tmpl() {
		return animation_tmpl;
	}

	public void setAnimation_tmpl(String animation_tmpl) {
		this.animation_tmpl = animation_tmpl;
	}

}
