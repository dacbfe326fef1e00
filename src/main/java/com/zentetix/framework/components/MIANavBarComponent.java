/*
 * Builds a navigation bar in code: a coloured RelativeLayout holding a full-size background image,
 * a left button, a right button, and an optional title image and/or title text placed between the
 * buttons. The title content must be set through its setters before onCreateView, because it is
 * read only there. A button tap forwards the action currently stored for that side to the
 * registered listener; with no listener, taps do nothing. applyStyle uses views created in
 * onCreateView, so it can run only afterwards; it applies colours from app settings, sets or hides
 * the background image and hides the right button.
 */
package com.zentetix.framework.components;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.framework.ColorParser;
import com.zentetix.framework.CustomNavButton;
import com.zentetix.framework.IPConstants;
import com.zentetix.framework.ImageManager;
import com.zentetix.framework.Utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class MIANavBarComponent extends MIABaseFragmentComponent {
    private RelativeLayout container;
    private CustomNavButton left_button;
    private CustomNavButton right_button;
    private Drawable btn_left_src_img;
    private Drawable btn_right_src_img;
    private OnNavbarComponentListener onNavbarComponentListener;
    private ImageView title_img;
    private Drawable title_src_img;
    private String title_src_text;
    private TextView title_text;
    /**
     * These defaults are reported on taps until the setters change them.
     */
    private NavbarActions left_button_action = NavbarActions.LEFT_BUTTON_ACTION_BACK;
    private NavbarActions right_button_action = NavbarActions.RIGHT_BUTTON_ACTION_CATEGORY;
    private ImageView navbar_background;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container_group, Bundle savedInstanceState) {
        container = new RelativeLayout(getActivity());

        int color = ColorParser.parseColor(IPConstants.app_settings.get("app_navbar_color"));

        container.setBackgroundColor(color);

        // The 44dp default height is converted to pixels; at density 2 this is 88 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getActivity().getApplication()
                .getResources().getDisplayMetrics());

        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        float density = Utils.getDensity(getActivity());

        // Navbars taller than the default 44dp are scaled by 1.5x the screen density
        if (Integer.parseInt(IPConstants.app_settings.get("app_navbar_height") == null ? "0"
                : IPConstants.app_settings.get("app_navbar_height")) > 44) {
            // Reached only when the setting is above 44. A missing setting is read as "0" and
            // keeps the default, while a non-numeric value makes Integer.parseInt throw.
            RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            // Height is setting × 1.5 × density. For example, 60 at density 2 gives 60 × 3 = 180
            // px.
            headerParams.height = Math.round(Integer.parseInt(IPConstants.app_settings.get("app_navbar_height"))
                    * (density / 2 + density));
            container.setLayoutParams(headerParams);
        }

        // The background is added first, so every later child draws above it.
        navbar_background = new ImageView(getActivity());
        navbar_background.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        container.addView(navbar_background);

        left_button = new CustomNavButton(getActivity());

        RelativeLayout.LayoutParams left_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        left_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        left_params.addRule(RelativeLayout.CENTER_VERTICAL);

        left_button.setLayoutParams(left_params);
        left_button.setIcon("f053");
        // The ids 3000 and 4000 let the title rules below place the title RIGHT_OF and LEFT_OF the
        // buttons, so they must be set before those rules are built.
        left_button.setId(3000);
        left_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onNavbarComponentListener != null) {
                    // The action is read at tap time, so a later setLeft_button_action call
                    // changes what is reported.
                    onNavbarComponentListener.onLeftButtonClickListener(left_button_action);
                }
            }
        });

        right_button = new CustomNavButton(getActivity());

        RelativeLayout.LayoutParams right_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        right_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        right_params.addRule(RelativeLayout.CENTER_VERTICAL);

        right_button.setLayoutParams(right_params);

        // The right button is added before the left one; this only affects drawing order, because
        // the rules fix their positions.
        container.addView(right_button);

        right_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onNavbarComponentListener != null) {
                    onNavbarComponentListener.onRightButtonClickListener(right_button_action);
                }
            }
        });
        right_button.setId(4000);

        container.addView(left_button);

        // The title image and the title text share these params, so when both are set they fill
        // the same area and overlap.
        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        title_params.addRule(RelativeLayout.RIGHT_OF, left_button.getId());
        title_params.addRule(RelativeLayout.LEFT_OF, right_button.getId());
        title_params.addRule(RelativeLayout.CENTER_VERTICAL);

        // title_src_img and title_src_text are read only here, so setting them after the view is
        // created has no effect on the bar.
        if (title_src_img != null) {
            title_img = new ImageView(getActivity());
            title_img.setLayoutParams(title_params);
            title_img.setImageDrawable(title_src_img);
            container.addView(title_img);
        }

        if (title_src_text != null && title_src_text.length() > 0) {
            title_text = new TextView(getActivity());
            title_text.setLayoutParams(title_params);
            title_text.setText(title_src_text);
            title_text.setGravity(Gravity.CENTER);
            title_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            container.addView(title_text);
        }

        super.onCreateView(inflater, container_group, savedInstanceState);

        return container;
    }

    @Override
    public void onParamsRequired() {

    }

    @Override
    public void onDataRequired(List<NameValuePair> json) {

    }

    @Override
    public void onDataChanged(String json, String component_json) {

    }

    @Override
    public void onMessageRecived(String component_id, String component_name, Object message) {

    }

    public Drawable getTitle_src_img() {
        return title_src_img;
    }

    public void setTitle_src_img(Drawable title_src_img) {
        this.title_src_img = title_src_img;
    }

    public String getTitle_src_text() {
        return title_src_text;
    }

    public void setTitle_src_text(String title_src_text) {
        this.title_src_text = title_src_text;
    }

    @Override
    public void onUserLogin(HashMap<String, String> json) {

    }

    @Override
    public void onUserLogout() {

    }

    @Override
    public void applyStyle(HashMap<String, String> colors) {

        // Called after onCreateView, because navbar_background, left_button and right_button are
        // created there.
        ImageManager im = new ImageManager(getContext());
        boolean haveImage = im.haveImage("app_std_navbar_image_bg");
        String color = IPConstants.app_settings.get("app_navbar_color");
        int navcolor = ColorParser.parseColor(color);

        if (title_text != null) {
            // The title text takes the menu tint colour from app settings.
            title_text.setTextColor(ColorParser.parseColor(IPConstants.app_settings.get("app_std_android_menu_tint_color")));
        }

        navbar_background.setBackgroundColor(navcolor);

        // With a stored background image, the image is stretched to fill the bar. Without one, the
        // background view is removed from layout and the container colour set in onCreateView
        // shows instead.
        if (haveImage) {
            Bitmap imageF = im.getImageF("app_std_navbar_image_bg");
            navbar_background.setImageBitmap(imageF);
            navbar_background.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            navbar_background.setVisibility(View.GONE);
        }

        left_button.setIcon("f053");

        // The right button is hidden whatever right_button_action holds.
        right_button.setVisibility(View.GONE);

    }

    /**
     * Receives the action stored for the side that was tapped.
     */
    public interface OnNavbarComponentListener {
        public void onLeftButtonClickListener(NavbarActions action);

        public void onRightButtonClickListener(NavbarActions action);
    }

    public OnNavbarComponentListener getOnNavbarComponentListener() {
        return onNavbarComponentListener;
    }

    public void setOnNavbarComponentListener(OnNavbarComponentListener onNavbarComponentListener) {
        this.onNavbarComponentListener = onNavbarComponentListener;
    }

    public Drawable getBtn_left_src_img() {
        return btn_left_src_img;
    }

    public void setBtn_left_src_img(Drawable btn_left_src_img) {
        this.btn_left_src_img = btn_left_src_img;
    }

    public Drawable getBtn_right_src_img() {
        return btn_right_src_img;
    }

    public void setBtn_right_src_img(Drawable btn_right_src_img) {
        this.btn_right_src_img = btn_right_src_img;
    }

    /**
     * Actions reported to OnNavbarComponentListener when a button is tapped.
     */
    public enum NavbarActions {
        LEFT_BUTTON_ACTION_BACK, LEFT_BUTTON_ACTION_MENU, RIGHT_BUTTON_ACTION_LOCATION, RIGHT_BUTTON_ACTION_CATEGORY
    }

    public NavbarActions getLeft_button_action() {
        return left_button_action;
    }

    /**
     * Stores the action reported by later left-button taps, then passes it on to
     * setLeftButtonActionState.
     */
    public void setLeft_button_action(NavbarActions left_button_action) {
        this.left_button_action = left_button_action;
        setLeftButtonActionState(left_button_action);
    }

    public NavbarActions getRight_button_action() {
        return right_button_action;
    }

    /**
     * Stores the action reported by later right-button taps, then passes it on to
     * setRightButtonActionState.
     */
    public void setRight_button_action(NavbarActions right_button_action) {
        this.right_button_action = right_button_action;
        setRightButtonActionState(right_button_action);
    }

    private void setLeftButtonActionState(NavbarActions left_button_action) {

    }

    private void setRightButtonActionState(NavbarActions right_button_action) {

    }

}
