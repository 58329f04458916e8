/*
 * Feeds a ScrollTracker from a ListView: every scroll callback and every touch event passes the
 * current estimated scroll offset, and the tracker forwards them to the callbacks set with
 * setScrollViewCallbacks. The offset is recomputed for each event from the laid-out children
 * rather than accumulated.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ObservableListView extends ListView {

    public final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view installs itself as its own scroll listener; a later setOnScrollListener call
        // would replace it and stop scroll reports.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                tracker.onScroll(getCurrentScrollY());
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    // Estimated from the first visible child's position and top (rows taken as equally tall).
    public int getCurrentScrollY() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        // Example: first visible position 3, row height 100, top at -40 gives 3 * 100 - (-40) =
        // 340.
        return getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker sees the touch before the list handles it, so a touch-down records the
        // offset before this gesture scrolls anything.
        tracker.onTouch(ev, getCurrentScrollY());
        return super.dispatchTouchEvent(ev);
    }
}
