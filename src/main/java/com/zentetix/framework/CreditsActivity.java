package com.zentetix.framework;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public final class CreditsActivity extends ZenteTixActivity 
{	
	View mView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        // Hidden while the layout is being styled so half-configured views are not shown; it is
        // made visible at the end of onCreate.
        mView= setContentView(R.layout.credits_view_layout, R.id.credit_view);
		mView.setVisibility(View.GONE);

		// Default side margin for each box and border width in pixels.
		int detailRad= 10;
		int detailBorderPx= 2;
		
		int detailsBoxBorderR = Integer.parseInt(IPConstants.app_settings.get("app_std_border_radius"));
		
		// Full-width boxes drop the side margins, border width and corner radius so they span the
		// screen edge to edge. This key, like the other colour keys read with get directly, must
		// be present, since equalsIgnoreCase is called on its value.
		if(IPConstants.app_settings.get("app_std_box_full_width").equalsIgnoreCase("yes"))
		{
			detailRad= 0;
			detailBorderPx= 0;
			detailsBoxBorderR = 0;
		}
		
		int titleColor;
		
		// The special value "clear" maps to a fully transparent colour instead of being parsed;
		// the colour settings below use the same convention.
		if(IPConstants.app_settings.get("app_std_title_color").equalsIgnoreCase("clear"))
		{
			titleColor= Color.TRANSPARENT;
		}
		else
		{
			titleColor= ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_color"));
		}
		
		int detailColor;
		int detailFillColor;
		int detailFillColorAlpha;
		int detailAlpha= 255;
		
		
		// A "clear" border colour only sets the border alpha to zero; the border colour itself
		// still comes from the credit link colour below.
		if(IPConstants.app_settings.get("app_std_box_border_color").equalsIgnoreCase("clear"))
		{
			detailAlpha= 0;
		}
		
		if(IPConstants.app_settings.get("app_std_credit_link_color").equalsIgnoreCase("clear"))
		{
			detailColor= Color.TRANSPARENT;
		}
		else
		{
			// This link colour serves as the border colour of every box and as the text colour of
			// the credits label.
			detailColor= ColorParser.parseColor(IPConstants.app_settings.get("app_std_credit_link_color"));
		}
		
		if(IPConstants.app_settings.get("app_std_box_bg_color").equalsIgnoreCase("clear"))
		{
			detailFillColor= Color.TRANSPARENT;
		}
		else
		{
			detailFillColor= ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_color"));
		}	
		
		// The setting is a fraction from 0 to 1 scaled to the 0–255 range; for example, "0.5"
		// gives round(127.5) = 128.
		detailFillColorAlpha= Math.round(255*Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_alpha")));
		
		int detailLinkFillColor;
		int detailLinkFillColorAlpha;
		


		if(IPConstants.app_settings.get("app_std_box_bg_link_color").equalsIgnoreCase("clear"))
		{
			detailLinkFillColor= Color.TRANSPARENT;
		}
		else
		{
			detailLinkFillColor= ColorParser.parseColor(IPConstants.app_settings.get("app_std_box_bg_link_color"));
		}	
		
		// Same scaling, for the fill used by the contacts boxes.
		detailLinkFillColorAlpha= Math.round(255*Float.parseFloat(IPConstants.app_settings.get("app_std_box_bg_link_alpha")));
		
		
		// The casts assume BitmapLoader returns a BitmapDrawable for each of these settings.
		BitmapDrawable appIco= (BitmapDrawable)BitmapLoader.getImage(IPConstants.app_settings.get("app_std_app_icon"), getActivity());
		BitmapDrawable creditsIco= (BitmapDrawable)BitmapLoader.getImage(IPConstants.app_settings.get("app_std_credits_icon"), getActivity());
		BitmapDrawable creditsPartnerIco= (BitmapDrawable)BitmapLoader.getImage(IPConstants.app_settings.get("app_std_credits_partner_icon"), getActivity());
		
		RelativeLayout detailContainer = (RelativeLayout)findViewById(R.id.detail_container);
		LayoutParams detailViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Side margins come from detailRad, so they drop to 0 in full-width mode; top and bottom
		// margins stay at 5 px.
		detailViewLayout.setMargins(detailRad, 5, detailRad, 5);
		detailContainer.setLayoutParams(detailViewLayout);
		detailContainer.setPadding(10, 10, 10, 10);
		// All three boxes get the same radius, border colour, border alpha and width. Only the
		// fill colour and fill alpha differ between this detail box and the contacts boxes.
		GradientDrawable lvBg= CustomGradientDrawable.getShapedDrawable(detailsBoxBorderR, detailFillColor, detailColor, detailFillColorAlpha, detailAlpha, detailBorderPx, null);
		detailContainer.setBackgroundDrawable(lvBg);

		// Set the header for the contacts 
		TextView creditsLabel = (TextView)findViewById(R.id.credits_label);
		creditsLabel.setTextColor(detailColor);
		
		// Second Box: contacts
		LinearLayout contactsContainer = (LinearLayout)findViewById(R.id.contact_container);
		LayoutParams contactsViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contactsViewLayout.setMargins(detailRad, 0, detailRad, 5);
		contactsContainer.setLayoutParams(contactsViewLayout);
		ImageView contactsIconImageView = (ImageView)contactsContainer.findViewById(R.id.credits_icon);
		contactsIconImageView.setImageDrawable(creditsIco);
		GradientDrawable contactsBg= CustomGradientDrawable.getShapedDrawable(detailsBoxBorderR, detailLinkFillColor, detailColor, detailLinkFillColorAlpha, detailAlpha, detailBorderPx, null);
		contactsContainer.setBackgroundDrawable(contactsBg);
		
		// Company webpage link
        
		if(IPConstants.app_settings.containsKey("app_std_credit_url") && !IPConstants.app_settings.get("app_std_credit_url").equals(""))
		{
			// The website row is added only when the URL setting exists and is non-empty. A click
			// sends a VIEW intent, which Android routes to whatever app handles the URL.
			ClickableLayout webBtn= new ClickableLayout(getActivity(), "web");
			webBtn.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);
			webBtn.setVisibilityOfBottomBar(View.GONE);
			webBtn.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View v) 
	            {
	            	Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(IPConstants.app_settings.get("app_std_credit_url")));
	            	startActivity(viewIntent);
	            }
			});
			contactsContainer.addView(webBtn);
		}
        
		// Company email link
		if(IPConstants.app_settings.containsKey("app_std_credits_email") && !IPConstants.app_settings.get("app_std_credits_email").equals(""))
		{
			ClickableLayout emailBtn= new ClickableLayout(getActivity(), "email");
			emailBtn.setTexts(IPConstants.app_settings.get("icon_envelope"), R.string.std_link_sendmail);
			emailBtn.setVisibilityOfBottomBar(View.GONE);
			final String mEmailAddress = IPConstants.app_settings.get("app_std_credits_email");
			final String mEmailSubject = getApplication().getResources().getString(R.string.std_email_info_text)+IPConstants.app_settings.get("app_std_app_copyright");
			emailBtn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{           	
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");      					
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmailAddress});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);
					// A chooser lets the user pick the mail app, and the link label string is
					// reused as the chooser title.
					startActivity(Intent.createChooser(emailIntent, getApplication().getResources().getString(R.string.std_link_sendmail)));         	
	            }
			});
			contactsContainer.addView(emailBtn);
		}

		if(IPConstants.app_settings.containsKey("app_std_credits_phone") && !IPConstants.app_settings.get("app_std_credits_phone").equals(""))
		{
			// Company phone
            final String mPhone = IPConstants.app_settings.get("app_std_credits_phone");
            ClickableLayout phoneBtn= new ClickableLayout(getActivity(), "call");
            // The phone row shows the number itself as its text instead of a string resource.
            phoneBtn.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), mPhone);
            phoneBtn.setVisibilityOfBottomBar(View.GONE);
			phoneBtn.setOnClickListener(new View.OnClickListener() 
			{
	            public void onClick(View v) 
	            {	           	
	                // Intent to call the Smartphone.
	            	// Only possible if Smartphone has telephony
	                Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
	                // ACTION_CALL places the call directly instead of opening the dialer, and on
	                // Android it needs the CALL_PHONE permission.
	                startActivity(intent); 
	            }
			});
			contactsContainer.addView(phoneBtn);
		}


        // Partner, if any, section
        if (IPConstants.app_settings.get("have_partners").equalsIgnoreCase("yes"))
        {
			// The partner section stays in its layout default state unless have_partners is "yes";
			// in that case its separator is shown and its box is filled. The key must exist, since
			// equalsIgnoreCase is called on its value.
			final LinearLayout partnerSeparator = (LinearLayout)findViewById(R.id.partner_separator);
			partnerSeparator.setVisibility(View.VISIBLE);
			
        	// PARTNER Contacts Section
			LinearLayout contactsPartnerContainer = (LinearLayout)findViewById(R.id.contact_partner_container);
			LayoutParams contactsPartnerViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contactsPartnerViewLayout.setMargins(detailRad, 0, detailRad, 5);
			contactsPartnerContainer.setLayoutParams(contactsPartnerViewLayout);
			// Only 1 px of horizontal padding is used here, unlike the detail box's 10 px on every
			// side.
			contactsPartnerContainer.setPadding(1, 0, 1, 0);
			ImageView contactsPartnerIconImageView = (ImageView)contactsPartnerContainer.findViewById(R.id.credits_partner_icon);
			contactsPartnerIconImageView.setImageDrawable(creditsPartnerIco);
			// Styled the same way as the company contacts box.
			GradientDrawable contactsPartnerBg= CustomGradientDrawable.getShapedDrawable(detailsBoxBorderR, detailLinkFillColor, detailColor, detailLinkFillColorAlpha, detailAlpha, detailBorderPx, null);
			contactsPartnerContainer.setBackgroundDrawable(contactsPartnerBg);
			
			// Partner webpage link
			if(IPConstants.app_settings.containsKey("app_std_credit_partner_url") && !IPConstants.app_settings.get("app_std_credit_partner_url").equals(""))
			{			
				ClickableLayout webButton= new ClickableLayout(getActivity(), "web");
				webButton.setTexts(IPConstants.app_settings.get("icon_globe"), R.string.std_link_website);
				webButton.setVisibilityOfBottomBar(View.GONE);
				webButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(IPConstants.app_settings.get("app_std_credit_partner_url")));
						startActivity(viewIntent);
					}
				});
				contactsPartnerContainer.addView(webButton);
			}
		
			// Partner email link
			if(IPConstants.app_settings.containsKey("app_std_credits_partner_email") && !IPConstants.app_settings.get("app_std_credits_partner_email").equals(""))
			{
				ClickableLayout emailButton= new ClickableLayout(getActivity(), "email");
				emailButton.setTexts(IPConstants.app_settings.get("icon_envelope" ), R.string.std_link_sendmail);
				final String mEmailAddress = IPConstants.app_settings.get("app_std_credits_partner_email");
				final String mEmailSubject = getApplication().getResources().getString(R.string.std_email_info_text)+IPConstants.app_settings.get("app_std_app_copyright");
				emailButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{ 
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");      					
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mEmailAddress});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mEmailSubject);

						startActivity(Intent.createChooser(emailIntent, getApplication().getResources().getString(R.string.std_link_sendmail)));
					}
				});
				contactsPartnerContainer.addView(emailButton);
				// Only the partner email row is followed by an explicit HorizontalBar separator.
				HorizontalBar barEmail= new HorizontalBar(getActivity());
				
				contactsPartnerContainer.addView(barEmail);
			}

			// Partner phone
			if(IPConstants.app_settings.containsKey("app_std_credits_partner_phone") && !IPConstants.app_settings.get("app_std_credits_partner_phone").equals(""))
			{
				ClickableLayout phoneButton= new ClickableLayout(getActivity(), "call");
				phoneButton.setTexts(IPConstants.app_settings.get("icon_phone_call_square"), IPConstants.app_settings.get("app_std_credits_partner_phone"));
				phoneButton.setVisibilityOfBottomBar(View.GONE);
				final String mPhone = IPConstants.app_settings.get("app_std_credits_partner_phone");
				phoneButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{           	
						// Here a failure to start the call is caught and its stack trace printed,
						// so it does not propagate out of onClick.
						try
						{
							// Intent to call the Smartphone.
							// Only possible if Smartphone has telephony
							Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + mPhone));
							startActivity(intent);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				contactsPartnerContainer.addView(phoneButton);
			}
        
        }
		
		// Set the title for the dataset
        TextView tvTitle = (TextView)findViewById(R.id.name);
        
        // Uses the title colour resolved earlier, which is transparent when the setting is
        // "clear".
        tvTitle.setTextColor(titleColor);
        
        tvTitle.setText(IPConstants.app_settings.get("app_std_app_copyright"));
        
        if(IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("yes"))
		{
        	tvTitle.setText(IPConstants.app_settings.get("app_std_app_copyright").toUpperCase());
		}
		
		if(IPConstants.app_settings.containsKey("app_std_title_box_font_android"))
		{
			// Font and size are applied only when their keys are present, so absent keys keep the
			// layout's defaults.
			Typeface tvTitleTypeface= FontManager.getInstance(mContext).getFont(IPConstants.app_settings.get("app_std_title_box_font_android"));
			tvTitle.setTypeface(tvTitleTypeface);
		}
		
		if(IPConstants.app_settings.containsKey("app_std_title_box_size"))
		{
			// The size string is parsed as a float; the one-argument setTextSize treats it as
			// scaled pixels (sp).
			tvTitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_box_size")).floatValue());
		}
		
        // Set the app icon
        ImageView pic = (ImageView)findViewById(R.id.pic);
        pic.setImageDrawable(appIco);
        // Only after all the boxes are built is the progress bar removed and the content revealed,
        // undoing the hide at the start of onCreate.
        dismissPBar();
        mView.setVisibility(View.VISIBLE);
	}
	  
	@Override
	public void onCreateContentView() 
	{
		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Ends the analytics session registered in onStart, giving one session for each started
		// period of the activity.
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Session registration is delegated to Utils, and onStop ends the session.
		Utils.registerFlurryAgent(this);
	}
}
