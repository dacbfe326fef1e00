/*
 * A compound view that shows a price with a label beside a buy button, styled from the style map
 * stored under buy_now_view_style. Construction inflates the layout into this view, looks up its
 * children and, when the map is non-empty, applies background, text colors, sizes, fonts and
 * button state colors. Callers then set the label and price, attach a click listener, or switch
 * the view into a redemption button or a price-only display, and both of those switches play a
 * slide-up animation.
 */
package com.zentetix.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public final class BuyNowView extends RelativeLayout implements IStyleKey, IWidget {

	private TextView tvPrice, tvPriceLabel;
	private CustomButton btnBuyItNow;
	private LinearLayout priceLayout;
	private RelativeLayout buy_now_view;
	/**
	 * Key passed to StyleJSONParser to fetch this view's style map.
	 */
	private String STYLE_KEY = "buy_now_view_style";
	private HashMap<String, String> styleMap = new HashMap<String, String>();
	private final Context mContext;

	public BuyNowView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BuyNowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	@Override
	public void init() {
		try {
			// Attaching to this view makes the layout's views its children, so findViewById below
			// can resolve them.
			LayoutInflater.from(mContext).inflate(R.layout.buy_now_view, this, true);
			// Returns true unless a cast throws; an id that is not found leaves its field null
			// instead of returning false.
			if (foundViews()) {
				styleMap = StyleJSONParser.getStyleMap(STYLE_KEY);
				if (styleMap != null && styleMap.size() > 0) {
					setView();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setView() {
		try {
			tvPriceLabel.setSingleLine(true);
			// The price is marked selected; a marquee ellipsize, if the layout sets one, scrolls
			// only while the view is selected.
			tvPrice.setSelected(true);
			if (styleMap != null && styleMap.size() > 0) {

				if (styleMap.containsKey("bg_color")) {
					// This view's own background is cleared so the inner layout's color shows
					// through.
					setBackgroundColor(Color.TRANSPARENT);
					buy_now_view.setBackgroundColor(ColorParser.parseColor(styleMap.get("bg_color")));
				}
				// Color and size apply only when both keys exist; the size is parsed as an integer
				// in scaled pixels, and a non-numeric value jumps to the catch and skips the
				// remaining styling.
				if (styleMap.containsKey("headline_color") && styleMap.containsKey("headline_size")) {
					tvPrice.setTextColor(ColorParser.parseColor(styleMap.get("headline_color")));
					tvPrice.setTextSize(Integer.valueOf(styleMap.get("headline_size")));
				}
				if (styleMap.containsKey("headline_font")) {
					Typeface font = FontManager.getInstance(mContext).getFont(styleMap.get("headline_font"));
					tvPrice.setTypeface(font);
				}
				if (styleMap.containsKey("text_color") && styleMap.containsKey("text_size")) {
					tvPriceLabel.setTextColor(ColorParser.parseColor(styleMap.get("text_color")));
					tvPriceLabel.setTextSize(Integer.valueOf(styleMap.get("text_size")));
				}

				if (styleMap.containsKey("text_font")) {
					Typeface font = FontManager.getInstance(mContext).getFont(styleMap.get("text_font"));
					tvPriceLabel.setTypeface(font);
				}
				if (styleMap.containsKey("btn_text_color")) {
					btnBuyItNow.setTextColor(ColorParser.parseColor(styleMap.get("btn_text_color")));
				}
				// Once a style map is present, the button always gets the buy_now state colors.
				btnBuyItNow.setBackgroundStateColors("buy_now", true, true);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private boolean foundViews() {

		try {
			priceLayout = (LinearLayout) findViewById(R.id.price_layout);
			tvPriceLabel = (TextView) findViewById(R.id.tvPriceLabel);
			tvPrice = (TextView) findViewById(R.id.tvPrice);
			btnBuyItNow = (CustomButton) findViewById(R.id.buyItBtn);
			buy_now_view = (RelativeLayout) findViewById(R.id.buy_now_view);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setTitle(String lbl) {
		tvPriceLabel.setText(lbl);

	}

	/**
	 * Unlike the string overload, this also resets the label to wrap its content with left,
	 * vertically centered gravity.
	 */
	public void setTitle(int lbl) {
		tvPriceLabel.setText(mContext.getString(lbl));
		adjustOtherView(LayoutParams.WRAP_CONTENT);

	}

	public void setPrice(String price) {
		// An empty price leaves the previous text, but the width listener is still added.
		if (Utils.isNotEmpty(price)) {
			if (tvPrice != null)
				tvPrice.setText(price);
		}

		// The price width is known only after layout, so this waits for one layout pass, removes
		// itself so it runs once, then gives the label the same width. For example, a 120 px price
		// makes the label 120 px wide with centered text.
		tvPrice.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				tvPrice.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				adjustOtherView(tvPrice.getWidth());

			}
		});

	}

	/**
	 * Passing WRAP_CONTENT selects left alignment; any other width centers the label.
	 */
	private void adjustOtherView(int width) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		tvPriceLabel.setLayoutParams(params);
		if (width == LayoutParams.WRAP_CONTENT) {
			tvPriceLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else {
			tvPriceLabel.setGravity(Gravity.CENTER);
		}

	}

	public void setBtnListener(OnClickListener listener) {
		// A null listener is ignored, so this cannot clear a listener already set.
		if (listener != null && btnBuyItNow != null) {
			btnBuyItNow.setOnClickListener(listener);
		}

	}

	public void startAnimation() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
		this.startAnimation(animation);

	}

	/**
	 * Hides the price and widens the button to full width, centered with small side margins, using
	 * the redemption text and state colors.
	 */
	public void makeItAsRedemptButton() {
		priceLayout.setVisibility(View.GONE);
		LayoutParams params = (RelativeLayout.LayoutParams) btnBuyItNow.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.setMargins(15, 4, 15, 0);
		btnBuyItNow.setLayoutParams(params);
		btnBuyItNow.setPadding(0, 10, 0, 10);
		btnBuyItNow.setText(R.string.redempt);
		btnBuyItNow.setBackgroundStateColors("redemp_now", true, true);
		buy_now_view.setGravity(Gravity.CENTER_HORIZONTAL);
		this.startAnimation();

	}

	/**
	 * Hides the button and shows the price aligned right with an 8-pixel right margin.
	 */
	public void makeItAsPriceOnlyView() {
		priceLayout.setVisibility(View.VISIBLE);
		btnBuyItNow.setVisibility(View.GONE);
		LayoutParams params = (RelativeLayout.LayoutParams) priceLayout.getLayoutParams();
		params.setMargins(0, 0, 8, 0);
		priceLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		priceLayout.setLayoutParams(params);
		this.startAnimation();

	}
}
