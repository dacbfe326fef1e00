/*
 * Demo screen that wraps a plain string list in a PullToRefresh with pulls allowed at both ends.
 * The list answers canScroll from its visible positions. Each released pull starts one shared
 * two-second timer, and when the timer finishes it hides the loading header and footer.
 */
package com.zentetix.cutomptr;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActivityTest extends Activity {

    private ListView lv;
    private PullToRefresh ptr2;

    private CountDownTimer cdt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lv = new ListView(this);

        String[] objects = {"First item", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "item 1", "Last item"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, objects);

        lv.setAdapter(adapter);

        ptr2 = new PullToRefresh(this);
        ptr2.addViewToPtr(lv);

        ptr2.setMode(PullToRefresh.Mode.BOTH);

        ptr2.setOnPTRGestureListener(new PullToRefresh.OnPTRGestureListener() {
            @Override
            public boolean canScroll(int dy) {
                boolean canScroll = false;

                // Only the sign of dy is used, because the wrapper passes either a distance or a
                // target position. Negative: false only when row 0 is visible and the last row is
                // not. Zero or positive: false once the last row, index getCount() - 1, is
                // visible.
                if (dy < 0) {
                    canScroll = !(lv.getFirstVisiblePosition() == 0 && lv.getLastVisiblePosition() < lv.getCount() - 1);
                } else {
                    canScroll = !(lv.getLastVisiblePosition() == lv.getCount() - 1);
                }

                Log.d("ActivityTest", "can scroll : " + canScroll);

                return canScroll;
            }

            @Override
            public void onLoadingUp() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cdt.start();
                    }
                });
            }

            @Override
            public void onLoadingDown() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cdt.start();
                    }
                });
            }
        });

        setContentView(ptr2);

        // The callbacks above read cdt only when a pull is released, after onCreate has finished,
        // so it is set by then. onTick is empty and only the 2000 ms finish matters.
        cdt = new CountDownTimer(2000, 2000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ptr2.onRefreshComplete();
            }
        };
    }
}
