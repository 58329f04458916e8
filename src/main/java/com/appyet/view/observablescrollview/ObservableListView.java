package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ObservableListView extends ListView {

    public ObservableScrollViewCallbacks callbacks;
    public int downScrollY;
    public boolean dragging;
    public boolean firstScroll;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (callbacks != null) {
                    callbacks.onScrollChanged(getCurrentScrollY(), firstScroll, dragging);
                    firstScroll = false;
                }
            }
        });
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Estimated from the first visible child's position and top (rows taken as equally tall).
    public int getCurrentScrollY() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        return getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = getCurrentScrollY();
                    dragging = true;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = getCurrentScrollY();
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
