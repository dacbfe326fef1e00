/*
 * Renders list rows from string maps whose keys include "icon", "color", "title", "subtitle",
 * "value" and "section". getView inflates a row through newView only when no recycled view is
 * offered, then hands it to setCustomView. newView looks up each child once, styles it from
 * IPConstants.app_settings and lays it out by mLevel and the full-width setting, then stores a
 * ViewHolder as the row's tag. setCustomView applies per-view-type colors, backgrounds and
 * disclosure icons, then calls bindView to fill in the item's content, and both read that tag, so
 * every row must come from newView first.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

final public class InfoPointsArrayAdapter extends CustomArrayAdapter {

    /**
     * Layout level fixed at construction: 0 gives a vertically centred title with 5-pixel side
     * margins in a 75-pixel-high row, and any other value gives a 90-pixel-high row.
     */
    private int mLevel;

    public InfoPointsArrayAdapter(Context context, int rowLayout,
                                  CopyOnWriteArrayList<ConcurrentHashMap<String, String>> objects, int level) {

        super(context, rowLayout, objects, "");

        this.mLevel = level;
    }

    @Override
    public void init() {

    }

    /**
     * A recycled convertView already carries its ViewHolder tag and layout, so only content and
     * per-type styling are reapplied to it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        final ConcurrentHashMap<String, String> currentItem = mDataSet.get(position);
        final View view;

        if (convertView == null)
            view = newView(parent);
        else
            view = convertView;

        final int type = getItemViewType(position);
        setCustomView(view, type, currentItem);
        return view;
    }

    @Override
    public void setCustomView(View v, int type, Map<String, String> currentItem) {

        // The tag set at the end of newView; title_colors, subtitle_colors and the other per-type
        // tables are indexed by the row's view type.
        final ViewHolder holder = (ViewHolder) v.getTag();
        holder.title.setTextColor(title_colors[type]);
        holder.subtitle.setTextColor(subtitle_colors[type]);

        int rowBgSize = rowBackgrounds.size();

        // Tracks a configured background list whose entry for this type is null, so the colour
        // fallback below still runs.
        boolean isNullBg = false;

        if (rowBgSize > 0) {
            final BitmapDrawable bitmap = rowBackgrounds.get(type);
            if (bitmap != null)
                holder.rowBg.setImageDrawable(bitmap);
            else
                isNullBg = true;
        }

        // Colour fallback applies when no backgrounds are configured or this type's entry is null;
        // e.g. backgrounds [bmp, null] give type 0 the bitmap and type 1 colorDrawables[1].
        if (rowBgSize == 0 || isNullBg) {
            final ColorDrawable color = colorDrawables[type];
            // setAlpha changes the drawable stored in colorDrawables, so each row of the same type
            // uses that same object and alpha.
            color.setAlpha(alpha);
            holder.rowContainer.setBackgroundDrawable(color);
        }

        // With no disclosure icons configured, the icon from the row layout is left as is.
        if ((disclosureIcons.size()) > 0)
            holder.disclosureIcon.setImageDrawable(disclosureIcons.get(type));

        // Content is bound after styling; bindView relies on the same ViewHolder tag.
        bindView(v, currentItem);
    }

    @Override
    public View newView(ViewGroup parent) {
        final View v = mInflater.inflate(mRowLayout, parent, false);

        final ViewHolder holder = new ViewHolder();

        holder.tvIcon = (AwesomeTextView) v.findViewById(R.id.tvicon);
        holder.value = (TextView) v.findViewById(R.id.tvValue);
        holder.title = (TextView) v.findViewById(R.id.name);
        holder.subtitle = (TextView) v.findViewById(R.id.subtitle);

        holder.disclosureIcon = (ImageView) v.findViewById(R.id.disclosure_icon);
        holder.rowContainer = (FrameLayout) v.findViewById(R.id.row_layout);
        holder.rowHolder = (RelativeLayout) v.findViewById(R.id.row_holder);
        holder.rowBg = (ImageView) v.findViewById(R.id.row_bg);

        // Each text block below sets font and size only when its setting exists, while its colour
        // is always passed through ColorParser from the setting.
        if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")) {

            Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(
                    IPConstants.app_settings.get("app_std_title_table_font_android"));
            holder.title.setTypeface(tvTitleTypeface);

        }

        // Float.valueOf throws NumberFormatException if the size setting is not a number.
        if (IPConstants.app_settings.containsKey("app_std_title_table_size"))

            holder.title.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_title_table_size")));

        holder.title.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_title_table_color")));

		/*
         * Subtitle
		 */
        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")) {

            String fontName = IPConstants.app_settings.get("app_std_subtitle_table_font_android");
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
            holder.subtitle.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size"))

            holder.subtitle.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_subtitle_table_size")));

        holder.subtitle.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_subtitle_table_color")));

        /*
         * Price
		 */
        if (IPConstants.app_settings.containsKey("app_std_price_value_table_font_android")) {

            String fontName = IPConstants.app_settings.get("app_std_price_value_table_font_android");
            Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(fontName);
            holder.value.setTypeface(tvSubtitleTypeface);
        }

        if (IPConstants.app_settings.containsKey("app_std_price_value_table_size"))

            holder.value.setTextSize(Float.valueOf(IPConstants.app_settings.get("app_std_price_value_table_size")));

        holder.value.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_price_value_table_color")));


        //*********************************SIZE MANAGEMENT SECTION********************************************************************************
        int left_margin = 0;
        int right_margin = 0;

        final RelativeLayout.LayoutParams titleParems = (RelativeLayout.LayoutParams)holder.title.getLayoutParams();
        final FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams)holder.rowHolder.getLayoutParams();

        // Level 0 also adds CENTER_VERTICAL to the title; other levels only change the row height.
        if (mLevel == 0) {

            titleParems.addRule(RelativeLayout.CENTER_VERTICAL);
            titleParems.setMargins(5, 0, 5, 0);
            holder.title.setLayoutParams(titleParems);
            rowParams.height = 75;
            holder.rowHolder.setLayoutParams(rowParams);

        }else{

            rowParams.height = 90;
            holder.rowHolder.setLayoutParams(rowParams);
        }

        // When full width is set to "NO", fixed offsets of 20 (right) and 22 (left) are added to
        // the configured margins, otherwise 5 each; e.g. a right margin setting of "10" gives 30
        // or 15. A missing key leaves that margin at 0.
        if (IPConstants.app_settings.containsKey("app_std_table_full_width") && (IPConstants.app_settings.get("app_std_table_full_width")).equalsIgnoreCase("NO")) {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android")) {
                right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 15 + 5;

            }

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 15 + 7;

            }

        } else {

            if (IPConstants.app_settings.containsKey("app_std_table_row_right_margin_android"))

                right_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_right_margin_android")) + 5;

            if (IPConstants.app_settings.containsKey("app_std_table_row_left_margin_android")) {
                left_margin = Integer.valueOf(IPConstants.app_settings.get("app_std_table_row_left_margin_android")) + 5;

            }

        }

		/*
		 * Icon area: left margin from settings, disclosure icon gets the right margin
		 */

        final RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) holder.tvIcon.getLayoutParams();
        // The computed left margin goes before the icon and the right margin after the disclosure
        // icon, which keeps a fixed 10-pixel left gap.
        leftParams.setMargins(left_margin, 0, 5, 0);
        holder.tvIcon.setLayoutParams(leftParams);

        final RelativeLayout.LayoutParams disclosureParams = (RelativeLayout.LayoutParams)holder.disclosureIcon.getLayoutParams();
        disclosureParams.setMargins(10, 0, right_margin, 0);
        holder.disclosureIcon.setLayoutParams(disclosureParams);

        // Stored last so the holder is complete before setCustomView or bindView reads it.
        v.setTag(holder);
        return v;
    }


    /**
     * Returns null; this adapter reaches its child views through the ViewHolder tag.
     */
    @Override
    public Object resolveLayoutItems(Object holder, View view) {
        return null;
    }

    @Override
    public void bindView(View view, Map<String, String> currentItem) {

        final ViewHolder holder = (ViewHolder) view.getTag();

        final String icon = currentItem.get("icon");
        final String color = currentItem.get("color");

        // The icon is shown only for a non-empty "icon" value; with no "color" it uses a fixed
        // fallback colour string, and its size is always 25.
        if (Utils.isNotEmpty(icon)) {

            holder.tvIcon.setVisibility(View.VISIBLE);
            holder.tvIcon.setIcon(icon);

            if (Utils.isNotEmpty(color))
                holder.tvIcon.setIconColor(color);
            else
                holder.tvIcon.setIconColor(ColorParser.parseColor("a2000000"));

            holder.tvIcon.setIconSize(25);

        } else
            holder.tvIcon.setVisibility(View.GONE);

        // Uppercasing applies only when the setting equals "YES", ignoring case; otherwise the
        // title is shown as given.
        if (IPConstants.app_settings.containsKey("app_std_title_table_uppercase") && (IPConstants.app_settings.get("app_std_title_table_uppercase").equalsIgnoreCase("YES")))
            holder.title.setText(currentItem.get("title").toUpperCase());

        else
            holder.title.setText(currentItem.get("title"));

        // Any exception while reading or capitalising the subtitle is logged and hides the
        // subtitle rather than failing the row.
        try {

            final String subtitleString = currentItem.get("subtitle");

            if (StringUtils.isNotEmpty(subtitleString)) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(Utils.capitalizeFirstLetters(subtitleString));
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {

            e.printStackTrace();
            holder.subtitle.setVisibility(View.GONE);
        }

        final String value = currentItem.get("value");

        // A null or empty value hides the value view with GONE, so it takes no space.
        if (StringUtils.isNotEmpty(value)) {
            holder.value.setText(value);
            holder.value.setVisibility(View.VISIBLE);
        } else
            holder.value.setVisibility(View.GONE);


        //Section
        final String section = currentItem.get("section");

        // A non-empty section is kept on the row under the R.id.id tag, so code holding the view
        // can read it; without one the disclosure icon becomes INVISIBLE and still keeps its
        // space.
        if (StringUtils.isNotEmpty(section)) {

            view.setTag(R.id.id, currentItem.get("section"));
            holder.disclosureIcon.setVisibility(View.VISIBLE);

        } else
            holder.disclosureIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds each row's child views, found once in newView and reused on every rebind of that row.
     */
    private static class ViewHolder {
        AwesomeTextView tvIcon;
        TextView value;
        TextView title;
        TextView subtitle;
        ImageView disclosureIcon;
        FrameLayout rowContainer;
        RelativeLayout rowHolder;
        ImageView rowBg;
    }

}
