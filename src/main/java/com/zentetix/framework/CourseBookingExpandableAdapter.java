/*
 * Feeds an expandable list of booking groups. Each group is a string label, and its children are
 * maps with "title" and "subtitle" entries, held in a parallel list indexed by group position.
 * Group rows are checked text views coloured from app settings and checked while expanded. Child
 * rows show the title, an optional subtitle, icons and a divider. The "app_booking_has_image_icon"
 * setting chooses, on each child render, between bitmap icons named in settings and font icons
 * looked up by key.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseBookingExpandableAdapter extends BaseExpandableListAdapter implements ITable 
{
	private Context mContext;
	/**
	 * Scratch reference to the current group's child list, reassigned on each getChildView call.
	 */
	private ArrayList<HashMap<String, String>> tempChild;
    /**
     * One entry per group, each an ArrayList of string maps. It must line up index for index with
     * groupItem, because every child lookup casts the entry at the group's position.
     */
    private ArrayList<Object> childItem = new ArrayList<Object>();
    private LayoutInflater minflater;
    /**
     * Group labels; getGroupView casts each one to String.
     */
    private ArrayList<Object> groupItem;

    public CourseBookingExpandableAdapter(Context context, ArrayList<Object> grList, ArrayList<Object> childItem)
    {
    	mContext=context;
        minflater = LayoutInflater.from(mContext);
        groupItem = grList;
        this.childItem = childItem;
    }
    
    public Object getChild(int groupPosition, int childPosititon) 
    {
        return ((ArrayList<HashMap<String, String>>) childItem.get(groupPosition)).get(childPosititon);
    }

    public long getChildId(int groupPosition, int childPosition) 
    {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,View convertView, ViewGroup parent) 
    {
        tempChild = (ArrayList<HashMap<String, String>>) childItem.get(groupPosition);
        
        if (convertView == null) 
        {
            // A recycled row is reused as it is, so each view below is set again on every call to
            // overwrite state left by an earlier child.
            convertView = minflater.inflate(R.layout.childrow, null);
        }
        
        TextView titleCell = (TextView) convertView.findViewById(R.id.titleCell);
        titleCell.setText(tempChild.get(childPosition).get("title"));
        
		boolean hasBookingLabelImage = false;
		
		// Only the value "yes", in any case, switches to bitmap icons; a missing key keeps the
		// font icons.
		if(IPConstants.app_settings.containsKey("app_booking_has_image_icon") && IPConstants.app_settings.get("app_booking_has_image_icon").equalsIgnoreCase("yes"))
		{
			hasBookingLabelImage = true;
		}
		
		ImageView titleIcon= (ImageView)convertView.findViewById(R.id.title_icon);
		AwesomeTextView titleIconTv= (AwesomeTextView)convertView.findViewById(R.id.title_tvicon);
		
		if(hasBookingLabelImage)
		{
			titleIcon.setVisibility(View.VISIBLE);
			titleIconTv.setVisibility(View.GONE);
			titleIcon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_hour_ico"), parent.getContext()));
		}
		else
		{
			titleIcon.setVisibility(View.GONE);
			titleIconTv.setVisibility(View.VISIBLE);
			titleIconTv.setIconByKey("icon_timetable");
			titleIconTv.setIconColorByKey("app_booking_label_color");
			titleIconTv.setIconSize(18);
		}
        
        TextView subtitleCell = (TextView) convertView.findViewById(R.id.subtitleCell);
        String subTitleString= tempChild.get(childPosition).get("subtitle");
        
        ImageView subtitleicon= (ImageView)convertView.findViewById(R.id.subtitle_icon);
		AwesomeTextView subtitleicontv= (AwesomeTextView)convertView.findViewById(R.id.subtitle_tvicon);
		
		// An empty subtitle hides its text and both icon views, so the row shows only the title
		// line.
		if(Utils.isEmpty(subTitleString))
		{
			subtitleicon.setVisibility(View.GONE);
			subtitleCell.setVisibility(View.GONE);
			subtitleicontv.setVisibility(View.GONE);
		}
		else
		{
			if(hasBookingLabelImage)
			{
				subtitleicon.setVisibility(View.VISIBLE);
				subtitleicontv.setVisibility(View.GONE);
				subtitleicon.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_std_booking_internal_sala_ico"), parent.getContext()));
			}
			else
			{
				subtitleicon.setVisibility(View.GONE);
				subtitleicontv.setVisibility(View.VISIBLE);
				subtitleicontv.setIconByKey("icon_home");
				subtitleicontv.setIconColorByKey("app_booking_label_color");
				subtitleicontv.setIconSize(15);
			}
			subtitleCell.setVisibility(View.VISIBLE);
			// Capitalized for display only; the value in the map is left unchanged.
			subTitleString= Utils.capitalizeFirstLetters(subTitleString);
			subtitleCell.setText(subTitleString);
		}
		
		ImageView disclosure= (ImageView)convertView.findViewById(R.id.disclosure_icon);
		disclosure.setImageDrawable(BitmapLoader.getImage(IPConstants.app_settings.get("app_arrow_svc_ico"), parent.getContext()));
		
		View dividerCell = convertView.findViewById(R.id.dividerCell);
		
		// The last child of a group gets a transparent divider, so no line is drawn between it and
		// the next group header.
		if (isLastChild)
		{
			dividerCell.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			dividerCell.setBackgroundColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color")));
		}
        
        return convertView;
    }

    public int getChildrenCount(int groupPosition) 
    {
        return ((ArrayList<HashMap<String, String>>) childItem.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) 
    {
        return groupItem.get(groupPosition);
    }

    public int getGroupCount() 
    {
        return groupItem.size();
    }

    public void onGroupCollapsed(int groupPosition) 
    {
        super.onGroupCollapsed(groupPosition);
    }

    public void onGroupExpanded(int groupPosition) 
    {
        super.onGroupExpanded(groupPosition);
    }

    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {  	    	
    	if (convertView == null) 
    	{
			// Background and text colours are set only when a row is first inflated, so a recycled
			// group row keeps the colours it got then. The label and the checked state are set on
			// every call, and the checked state mirrors isExpanded.
			convertView = minflater.inflate(R.layout.grouprow, null);
			((CheckedTextView)convertView).setBackgroundDrawable(new ColorDrawable(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_bg_color"))));
			((CheckedTextView)convertView).setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_booking_day_internal_button_text_color"))); 
		}
    	
        ((CheckedTextView) convertView).setText((String)groupItem.get(groupPosition));
        ((CheckedTextView) convertView).setChecked(isExpanded);
        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Reports that not all items are enabled, so the list checks each item's enabled state
        // instead of assuming all are enabled.
        return false;
    }

	@Override
	public boolean hasStableIds() 
	{
		// Ids are plain positions, so they stay stable only while the group and child lists keep
		// their order.
		return true;
	}
}
