/*
 * Wraps one scrollable view in a ScrollView so that dragging past its top or bottom reveals a
 * loading header or footer and reports the pull to a listener. addViewToPtr builds a
 * RelativeLayout holding the header, the footer and the wrapped view at child index 2, which every
 * gesture path reads. Touches go through a GestureDetector from both onInterceptTouchEvent and
 * onTouchEvent. Its onScroll either scrolls the wrapped list or grid, or shifts the container and
 * sets a loading flag. On release, onTouchEvent fires the matching callback and resets the offset,
 * and the caller later hides the loading rows with onRefreshComplete.
 */
package com.zentetix.cutomptr;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class PullToRefresh extends ScrollView {

    /**
     * UP enables the header for drags with a negative vertical distance and DOWN enables the
     * footer for positive ones. NONE matches neither check in onScroll, so such drags only scroll
     * the wrapped view.
     */
    public enum Mode {

        NONE(), BOTH(), UP(), DOWN()
    }

    private LinearLayout header;
    private LinearLayout footer;
    private RelativeLayout scrollerContainer;

    private GestureDetector gd = null;

    /**
     * Last vertical distance seen by onScroll; onTouchEvent passes it to canScroll at release.
     */
    private float direction = 0;

    private Mode mode = Mode.BOTH;

    private OnPTRGestureListener onPTRGestureListener;

    /**
     * Set while a drag past the top shows the header, and cleared on release after onLoadingUp
     * fires; onLoadingDown is the same for the footer.
     */
    protected boolean onLoadingUp;

    protected boolean onLoadingDown;

    public PullToRefresh(Context context) {
        super(context);
        init();
    }

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefresh(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(scrollParams);

        // Stretches the container to at least the viewport height, so the header and footer pinned
        // to its top and bottom sit at the view's edges even for short content.
        setFillViewport(true);

        setOnGestureListener();
    }

    /**
     * Call once, before any touch: ScrollView hosts a single direct child, and the gesture code
     * reads scrollerContainer and the listener without null checks. Header and footer are added
     * first, so the wrapped view lands at index 2 and their ids already exist for the BELOW and
     * ABOVE rules.
     */
    public void addViewToPtr(View v) {
        scrollerContainer = new RelativeLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollerContainer.setLayoutParams(lp);

        addHeader(scrollerContainer);
        addFooter(scrollerContainer);
        addChild(scrollerContainer, v, footer.getId(), header.getId());

        addView(scrollerContainer);

        int initListPos = scrollerContainer.getChildAt(2).getTop();
        int initHeaderPos = header.getTop();
        int initFooterPos = footer.getTop();

        Log.d("PTR", "init scroll pos header = " + initHeaderPos + " list : " + initListPos + " footer : " + initFooterPos);
    }

    /**
     * Damps the ScrollView's own fling by 20%. The compound assignment truncates to int, so 1001
     * becomes 800 and -1001 becomes -800.
     */
    public void fling(int velocityY) {
        Log.d("PTR", "velocity before : " + velocityY);
        velocityY *= 0.8f;
        Log.d("PTR", "velocity after : " + velocityY);
        super.fling(velocityY);
    }

    private void addHeader(RelativeLayout container) {
        header = new LinearLayout(getContext());
        header.setVisibility(GONE);
        // The fixed id lets addChild place the wrapped view BELOW the header. Starting GONE keeps
        // the header hidden until a pull shows it.
        header.setId(0x1935);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(headerParams);

        ImageView loadingView = new ImageView(getContext());
        // The icon size is 30 dp converted to pixels, for example 60 px at a density of 2.0.
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        loadingView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        loadingView.setImageDrawable(new IconDrawable(getContext(), Iconify.IconValue.fa_repeat));
        Animation loadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_rotation);
        loadingView.setAnimation(loadAnimation);
        loadingView.startAnimation(loadAnimation);

        TextView label = new TextView(getContext());
        label.setText(getResources().getString(R.string.ptr_loading_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        header.addView(loadingView);
        header.addView(label);

        container.addView(header);
    }

    private void addFooter(RelativeLayout container) {
        footer = new LinearLayout(getContext());
        // Same structure as the header but pinned to the bottom; addChild uses this id for the
        // ABOVE rule.
        footer.setId(0x15b0);
        footer.setVisibility(GONE);

        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footer.setLayoutParams(footerParams);

        ImageView loadingView = new ImageView(getContext());
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        loadingView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        loadingView.setImageDrawable(new IconDrawable(getContext(), Iconify.IconValue.fa_repeat));
        Animation loadAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loader_rotation);
        loadingView.setAnimation(loadAnimation);
        loadingView.startAnimation(loadAnimation);

        TextView label = new TextView(getContext());
        label.setText(getResources().getString(R.string.ptr_loading_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        footer.addView(loadingView);
        footer.addView(label);

        container.addView(footer);
    }

    /**
     * alignBottomId is the view the child sits ABOVE (the footer) and alignTopId the one it sits
     * BELOW (the header), so the wrapped view fills the gap between them.
     */
    private void addChild(RelativeLayout container, View child, int alignBottomId, int alignTopId) {
        RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        childParams.addRule(RelativeLayout.BELOW, alignTopId);
        childParams.addRule(RelativeLayout.ABOVE, alignBottomId);
        child.setLayoutParams(childParams);

        container.addView(child);
    }

    private void showView(final View child) {
        if (child.getVisibility() != VISIBLE) {
            child.setVisibility(VISIBLE);
        }
    }

    private void hideView(final View child) {
        if (child.getVisibility() != GONE) {
            child.setVisibility(GONE);
        }
    }

    private void setOnGestureListener() {
        gd = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v2) {
                // GestureDetector's distanceY is the previous y minus the current y, so it is
                // negative when the finger moves down and positive when it moves up.
                direction = v2;

                // The starting offset comes from the wrapped view while it can still scroll that
                // way, and otherwise from the container, which scrollTo shifts to reveal the
                // header or footer.
                int oldY = 0;
                if (onPTRGestureListener.canScroll((int)v2)) {
                    oldY = scrollerContainer.getChildAt(2).getScrollY();
                } else {
                    oldY = scrollerContainer.getScrollY();
                }
                int newY = oldY;
                if (v2 < 0) {
                    Log.d("PTR2", "scroll old y = " + oldY);
                    // Equals oldY + v2: with oldY 0 and v2 -12, newY is -12.
                    newY = (int)(newY - (-1 * v2));
                    if (mode == Mode.UP || mode == Mode.BOTH) {
                        Log.d("PTR2", "on up");
                        Log.d("PTR2", "distance = " + v2);
                        Log.d("PTR2", "scroll new y = " + newY);
                        // When the list cannot scroll further up, the container moves to the
                        // negative newY, which exposes the header. The list is also pinned to row
                        // 0 so it stays at its top.
                        if (!onPTRGestureListener.canScroll(newY)) {
                            onLoadingUp = true;
                            showView(header);
                            View scrollableView = scrollerContainer.getChildAt(2);
                            if (scrollableView instanceof ListView) {
                                ((ListView)scrollableView).setSelection(0);
                            }
                            if (scrollableView instanceof GridView) {
                                ((GridView)scrollableView).setSelection(0);
                            }
                            scrollerContainer.scrollTo(0, newY);
                        } else {
                            scrollUpChild(newY);
                        }
                    } else {
                        // With the header disabled by mode, the drag is handed to the wrapped view
                        // unchanged.
                        scrollUpChild(newY);
                    }
                } else if (v2 > 0) {
                    Log.d("PTR2", "on down");
                    Log.d("PTR2", "scroll old y = " + newY);
                    newY = (int)(newY + v2);
                    if (mode == Mode.DOWN || mode == Mode.BOTH) {
                        Log.d("PTR2", "distance = " + v2);
                        Log.d("PTR2", "scroll new y = " + newY);
                        // While rows remain below, the wrapped view scrolls by newY. Once the last
                        // row shows, the footer appears, the container shifts up by newY and the
                        // list jumps to its last row.
                        if (onPTRGestureListener.canScroll(newY)) {
                            Log.d("PTR2", "can scroll " + newY);
                            View scrollableView = scrollerContainer.getChildAt(2);
                            if (scrollableView instanceof ListView) {
                                ((ListView)scrollableView).smoothScrollBy(newY, 0);
                            }
                            if (scrollableView instanceof GridView) {
                                ((GridView)scrollableView).smoothScrollBy(newY, 0);
                            }
                        } else {
                            onLoadingDown = true;
                            showView(footer);
                            Log.d("PTR2", "can't scroll " + newY);
                            scrollerContainer.scrollTo(0, newY);
                            scrollDownChild(newY);
                        }
                    } else {
                        scrollUpChild(newY);
                    }
                }

                // Returning true marks every scroll move as handled, so onInterceptTouchEvent
                // takes the gesture from the child and onTouchEvent skips ScrollView's own
                // handling for it.
                return true;
            }

            // Keeps a ListView or GridView on its last row while the footer is revealed; other
            // view types are left as they are.
            private void scrollDownChild(int newY) {
                View scrollableView = scrollerContainer.getChildAt(2);
                if (scrollableView instanceof ListView) {
                    ((ListView)scrollableView).setSelection(((ListView)scrollerContainer.getChildAt(2)).getCount() - 1);
                }
                if (scrollableView instanceof GridView) {
                    ((GridView)scrollableView).setSelection(((GridView)scrollerContainer.getChildAt(2)).getCount() - 1);
                }
            }

            private void scrollUpChild(int newY) {
                View scrollableView = scrollerContainer.getChildAt(2);
                if (scrollableView instanceof ListView) {
                    ((ListView)scrollableView).smoothScrollBy(newY, 0);
                }
                if (scrollableView instanceof GridView) {
                    ((GridView)scrollableView).smoothScrollBy(newY, 0);
                }
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v2) {
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue;
        // onDown, onSingleTapUp and onFling return false, so a gesture's press and release
        // normally fall through to the switch and to super, while scroll moves are consumed here.
        if (gd.onTouchEvent(ev)) {
            returnValue = true;
        } else {
            Log.d("PTR", "event action : " + ev.getAction());
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A release ends a pull if a loading flag was set during the drag or the last
                    // direction can no longer scroll. Each set flag fires its callback once and is
                    // cleared, and the container offset returns to 0, while the header or footer
                    // stays shown.
                    if (onLoadingUp || onLoadingDown || !onPTRGestureListener.canScroll((int)direction)) {
                        Log.d("PTR", "actionUp = " + direction);
                        if (onLoadingUp) {
                            onPTRGestureListener.onLoadingUp();
                            onLoadingUp = false;
                        }
                        if (onLoadingDown) {
                            onPTRGestureListener.onLoadingDown();
                            onLoadingDown = false;
                        }
                        scrollerContainer.scrollTo(0, 0);
                    }
                    break;

                default:
                    break;
            }
            // Events the detector did not consume, including this release, still reach ScrollView
            // so its own tracking keeps working.
            returnValue = super.onTouchEvent(ev);
        }
        return returnValue;
    }

    /**
     * Feeding the same detector here lets a scroll that starts over the wrapped view be
     * intercepted; later events of that gesture then go to onTouchEvent.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gd.onTouchEvent(ev)) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Hides both rows whichever pull started them, since the offset was already reset at release;
     * being a view change, it belongs on the UI thread.
     */
    public void onRefreshComplete() {
        hideView(header);
        hideView(footer);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public OnPTRGestureListener getOnPTRGestureListener() {
        return onPTRGestureListener;
    }

    public void setOnPTRGestureListener(OnPTRGestureListener onPTRGestureListener) {
        this.onPTRGestureListener = onPTRGestureListener;
    }

    /**
     * The two loading callbacks run from onTouchEvent when a pull is released. canScroll receives
     * either the latest scroll distance or a target position computed from it, and returning false
     * triggers the header or footer for that direction.
     */
    public interface OnPTRGestureListener {

        public void onLoadingUp();

        public void onLoadingDown();

        boolean canScroll(int direction);
    }
}
