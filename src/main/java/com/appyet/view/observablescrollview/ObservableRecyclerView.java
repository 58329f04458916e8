/*
 * Feeds the same ScrollTracker as ObservableListView, but takes both scroll and touch offsets from
 * RecyclerView's computeVerticalScrollOffset, so no row-height estimate is needed.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {

    public final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        tracker.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // onScrolled runs after the scroll is applied, so the offset already includes dy.
        tracker.onScroll(computeVerticalScrollOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tracker.onTouch(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }
}
